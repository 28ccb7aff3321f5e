/*
 * Shows the daily reading goal step: one text field whose value setParams stores as a string under
 * "daily_goal" and updateView puts back. Next is enabled only while the field is non-empty. This
 * is checked on each text change while the step is visible, and by verifySelections when the host
 * reports position 2. The soft keyboard is hidden when the field loses focus and when the fragment
 * pauses.
 */
package com.garreno.readability.addreader.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.garreno.readability.R
import com.garreno.readability.addreader.AddReaderActivity
import com.garreno.readability.ui.customviews.CustomEditText
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.ui.utils.afterTextChanged

class DailyGoalFragment : BaseStepFragment(), AddReaderActivity.ItemVisibilityListener {

    private var visible: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_daily_reading, container, false).also { view ->
            (activity as AddReaderActivity).setListener(this)
            // isVisible is the Fragment property, not the visible field, which is still false at
            // this point.
            if (isVisible) {
                enableNextButton(view.findViewById<CustomEditText>(R.id.reading_goal_edittext))
            }

            view.findViewById<CustomEditText>(R.id.reading_goal_edittext).afterTextChanged {
                if (visible) {
                    enableNextButton(view.findViewById<CustomEditText>(R.id.reading_goal_edittext))
                }
            }

            view.findViewById<CustomEditText>(R.id.reading_goal_edittext).setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) ViewUtils.hideKeyboard(v)
            }
        }

    override fun onNextClick() {
        if (visible) {
            super.onNextClick()
        }
    }

    override fun onPause() {
        super.onPause()
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
    }

    override fun setParams() {
        setParam("daily_goal", view?.findViewById<CustomEditText>(R.id.reading_goal_edittext)?.text.toString())
    }

    override fun onVisibleFragment(position: Int) {
        // Position 2 is this step; at any other position visible is false, so text changes and
        // Next clicks are ignored.
        visible = position == 2
        if (visible) {
            super.onVisibleFragment(position)
        }
    }

    override fun verifySelections() {
        enableNextButton(view?.findViewById<CustomEditText>(R.id.reading_goal_edittext))
    }

    override fun updateView() {
        val dailyGoal = getParam("daily_goal") ?: return
        // The stored value is cast to String, which matches what setParams writes.
        view?.findViewById<CustomEditText>(R.id.reading_goal_edittext)?.setText(dailyGoal as String)
    }
}
