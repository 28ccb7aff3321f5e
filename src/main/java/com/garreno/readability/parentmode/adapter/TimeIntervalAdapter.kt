package com.garreno.readability.parentmode.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

/**
 * Spinner adapter for the dashboard intervals. The dropdown marks the interval at
 * selectedPosition, which the fragment keeps in step with the spinner.
 */
class TimeIntervalAdapter(context: Context, intervals: List<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, intervals) {

    private var selected = 0

    val selectedPosition: Int
        get() = selected

    fun setSelectedPosition(position: Int) {
        selected = position
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        (view as? CheckedTextView)?.isChecked = position == selected
        return view
    }
}
