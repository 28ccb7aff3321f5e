/*
 * Holds the comprehension step: a switch plus in-line and end-of-book image checkboxes, where a
 * box's isSelected state means it is checked. Clicks toggle the boxes so at least one stays
 * selected. updateView restores the switch and boxes from the stored "comprehension" and
 * "comp_modes" params, and setParams encodes the boxes as one mode code. Next clicks and
 * visibility callbacks act only when the host reports position 4.
 */
package com.garreno.readability.addreader.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.garreno.readability.R
import com.garreno.readability.addreader.AddReaderActivity
import com.google.android.material.switchmaterial.SwitchMaterial

class ComprehensionStepFragment : BaseStepFragment(), AddReaderActivity.ItemVisibilityListener {

    private var visible: Boolean = false

    companion object {
        /**
         * Mode codes stored under "comp_modes"; setParams and updateView must agree on them.
         */
        private const val BOTH = 2
        private const val IN_LINE = 0
        private const val END_OF_BOOK = 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_reader_comprehension, container, false).also { view ->
            (activity as AddReaderActivity).setListener(this)
            // The switch's change listener does nothing; its state is read only in setParams.
            view.findViewById<SwitchMaterial>(R.id.comprehension_sw).setOnCheckedChangeListener { _, _ -> }

            // End-of-book starts selected; if neither box were selected, handleClick could never
            // select either.
            view.findViewById<ImageView>(R.id.end_of_book_checkbox).isSelected = true
            view.findViewById<ImageView>(R.id.end_of_book_checkbox).setOnClickListener { handleClick(view, true) }
            view.findViewById<ImageView>(R.id.in_line_checkbox).setOnClickListener { handleClick(view, false) }
        }

    // A box can only be toggled while the other one is selected, so at least one stays selected
    private fun handleClick(rootView: View, isEndCheckbox: Boolean) {
        if (isEndCheckbox) {
            when {
                rootView.findViewById<ImageView>(R.id.in_line_checkbox).isSelected ->
                    rootView.findViewById<ImageView>(R.id.end_of_book_checkbox).isSelected =
                        !rootView.findViewById<ImageView>(R.id.end_of_book_checkbox).isSelected
            }
        } else {
            when {
                rootView.findViewById<ImageView>(R.id.end_of_book_checkbox).isSelected ->
                    rootView.findViewById<ImageView>(R.id.in_line_checkbox).isSelected =
                        !rootView.findViewById<ImageView>(R.id.in_line_checkbox).isSelected
            }
        }
    }

    override fun onNextClick() {
        if (visible) {
            super.onNextClick()
        }
    }

    override fun onVisibleFragment(position: Int) {
        // Position 4 is this step's page; any other position marks it hidden, so onNextClick
        // ignores clicks.
        visible = position == 4
        if (visible) {
            (activity as AddReaderActivity).enableNextButton(true)
            super.onVisibleFragment(position)
        }
    }

    override fun updateView() {
        // A stored reading_format of 2 turns the switch off, but a stored comprehension value
        // below overrides it.
        if (getParam("reading_format") == 2) {
            view?.findViewById<SwitchMaterial>(R.id.comprehension_sw)?.apply {
                isChecked = false
            }
        }

        // Without a stored comprehension value nothing else is restored, so comp_modes is not
        // applied either.
        val comprehension = getParam("comprehension") ?: return

        view?.findViewById<SwitchMaterial>(R.id.comprehension_sw)?.apply {
            isChecked = comprehension as Boolean
        }

        // In-line mode clears the preselected end-of-book box; the other modes only select boxes.
        // Nothing further is restored when no comp_modes value is stored.
        when ((getParam("comp_modes") ?: return) as Int) {
            IN_LINE -> {
                view?.findViewById<ImageView>(R.id.in_line_checkbox)?.isSelected = true
                view?.findViewById<ImageView>(R.id.end_of_book_checkbox)?.isSelected = false
            }
            // End-of-book mode leaves the in-line box as it is, so an already selected in-line box
            // stays selected.
            END_OF_BOOK -> view?.findViewById<ImageView>(R.id.end_of_book_checkbox)?.isSelected = true
            BOTH -> {
                view?.findViewById<ImageView>(R.id.in_line_checkbox)?.isSelected = true
                view?.findViewById<ImageView>(R.id.end_of_book_checkbox)?.isSelected = true
            }
        }
    }

    override fun verifySelections() {
    }

    /*
     0 - In-line questions
     1 - At end of book questions
     2 - Both
     */
    override fun setParams() {
        // Example: in-line selected and end-of-book not gives IN_LINE (0). In-line unselected
        // gives END_OF_BOOK (1) without checking the other box, which relies on the at-least-one
        // rule.
        val comp_modes =
                if (view!!.findViewById<ImageView>(R.id.in_line_checkbox).isSelected) {
                    if (view!!.findViewById<ImageView>(R.id.end_of_book_checkbox).isSelected) {
                        BOTH
                    } else {
                        IN_LINE
                    }
                } else {
                    END_OF_BOOK
                }
        setParam("comprehension", view?.findViewById<SwitchMaterial>(R.id.comprehension_sw)?.isChecked ?: false)
        setParam("comp_modes", comp_modes)
    }
}
