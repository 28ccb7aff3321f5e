/*
 * Collects a child's name from a text field and an age from a horizontal list of ages 3 to 11.
 * Text edits and age taps both call `enableNextButton` with the field and the chosen position, but
 * only while the activity reports this step at position 0. `setParams` stores the name text and
 * the chosen age item. `updateView` puts the stored values back into the field and the list.
 */
package com.garreno.readability.addreader.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.addreader.AddReaderActivity
import com.garreno.readability.addreader.HorizontalAdapter
import com.garreno.readability.addreader.model.BaseItem
import com.garreno.readability.ui.customviews.CustomEditText
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.ui.utils.afterTextChanged

class NameStepFragment : BaseStepFragment(), AddReaderActivity.ItemVisibilityListener {
    companion object {
        /**
         * Together with `LAST_YEAR`, this bounds an inclusive range that gives nine ages, 3
         * through 11.
         */
        private const val START_YEAR = 3
        private const val LAST_YEAR = 11
    }

    /**
     * Starts true so the first step reacts before the activity has reported any position.
     */
    var visible = true
    /**
     * -1 until an age is tapped. It is also the index `setParams` reads from `getItemsList`.
     */
    var position = -1
    private lateinit var adapter: HorizontalAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_name_step, container, false)

        (activity as AddReaderActivity).setListener(this)

        root.findViewById<CustomEditText>(R.id.child_name_edittext).afterTextChanged {
            // Only the visible step updates the Next button as the name is typed.
            if (visible) enableNextButton(it, position)
        }

        // The adapter is created empty and filled once it is attached to the list below.
        adapter = HorizontalAdapter(requireContext(), arrayListOf(), object : HorizontalAdapter.OnItemClick {
            override fun onItemClick(newPosition: Int) {
                position = newPosition
                verifySelections()
            }
        }, false)

        root.findViewById<RecyclerView>(R.id.child_years_list).apply {
            adapter = this@NameStepFragment.adapter
            layoutManager = LinearLayoutManager(this@NameStepFragment.context, LinearLayoutManager.HORIZONTAL, false)
        }
        adapter.updateList(getItemsList())

        // Hides the keyboard whenever the name field loses focus.
        root.findViewById<CustomEditText>(R.id.child_name_edittext).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) ViewUtils.hideKeyboard(v)
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the initial Next button state from the current text and age selection.
        if (visible) enableNextButton(view.findViewById<CustomEditText>(R.id.child_name_edittext), position)
    }

    private fun getItemsList(): ArrayList<BaseItem> {
        return ArrayList<BaseItem>(0).apply {
            (START_YEAR until LAST_YEAR + 1).forEach {
                add(BaseItem(false, it.toString()))
            }
        }
    }

    override fun onNextClick() {
        if (!visible) return
        super.onNextClick()
    }

    override fun setParams() {
        view?.findViewById<CustomEditText>(R.id.child_name_edittext).also {
            setParam("name", it?.text.toString())
        }
        // Each call builds a fresh list, so the item stored for `position` is a new object holding
        // that age label.
        setParam("age", getItemsList()[position])
    }

    override fun onVisibleFragment(position: Int) {
        // Position 0 marks this step visible. Any other position hides it and skips the base
        // handling.
        visible = position == 0
        if (!visible) return
        super.onVisibleFragment(position)
    }

    override fun verifySelections() {
        enableNextButton(view?.findViewById<CustomEditText>(R.id.child_name_edittext), position)
    }

    override fun updateView() {
        getParam("name")?.let {
            view?.findViewById<CustomEditText>(R.id.child_name_edittext)?.setText(it as String)
            // Puts the cursor after the restored name.
            view?.findViewById<CustomEditText>(R.id.child_name_edittext)?.setSelection(it.toString().length)
        }
        getParam("age")?.let {
            // Reselects the stored age by its index in a freshly built list. Items are found by
            // equality.
            adapter.onItemClicked(getItemsList().indexOf(it as BaseItem))
        }
    }
}
