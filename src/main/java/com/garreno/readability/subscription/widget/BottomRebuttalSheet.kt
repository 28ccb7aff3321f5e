package com.garreno.readability.subscription.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Shown on the paywall when the purchase is cancelled or billing is unavailable: reminds the parent of
 * the free trial ("free_trial_days" in the arguments) and closes on Continue.
 */
class BottomRebuttalSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_rebuttal_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val days = arguments?.getInt("free_trial_days") ?: 0
        view.findViewById<TextView>(R.id.rebuttal_message).text = getString(R.string.rebuttal_message, days)
        view.findViewById<ClickAnimatedButton>(R.id.rebuttal_continue).setOnClickListener { dismiss() }
    }

    companion object {
        fun newInstance(args: Bundle): BottomRebuttalSheet = BottomRebuttalSheet().apply { arguments = args }
    }
}
