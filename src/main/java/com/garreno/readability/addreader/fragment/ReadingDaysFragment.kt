/*
 * A step fragment in the add-reader flow that edits which weekdays are read, the daily reminder
 * switch and the reminder hour. onCreateView registers the fragment with the hosting
 * AddReaderActivity and the WeekDaysWidget, then fills the minutes field and the hour dropdown.
 * updateView reads the stored params into the views, and setParams writes them back. Days are
 * stored as a comma-separated list of excluded day numbers, with 1 as Monday and 7 as Sunday. Next
 * clicks are handled only after onVisibleFragment has reported position 3.
 */
package com.garreno.readability.addreader.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.garreno.readability.R
import com.garreno.readability.addreader.AddReaderActivity
import com.garreno.readability.editreader.WeekDaysWidget
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout

class ReadingDaysFragment : BaseStepFragment(), WeekDaysWidget.OnDayChanged, AddReaderActivity.ItemVisibilityListener {

    /**
     * Set only by onVisibleFragment and read by onNextClick, so Next does nothing while another
     * step is showing.
     */
    private var visible = false
    /**
     * These are the dropdown entries and the lookup table for getHourIndex; index 2, "10:00 AM",
     * is the default reminder hour.
     */
    private val hours =
        arrayOf(
            "8:00 AM", "9:00 AM", "10:00 AM", "11:00 AM",
            "12:00 PM", "13:00 PM", "14:00 PM", "15:00 PM",
            "16:00 PM", "17:00 PM", "18:00 PM", "19:00 PM",
            "20:00 PM", "21:00 PM", "22:00 PM", "23:00 PM"
        )

    /**
     * Minutes per reading day; it stays 20 until updateView finds a non-empty daily_goal param,
     * and totalDays multiplies it.
     */
    var dailyGoal = 20

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_reading_days, container, false)
        (activity as AddReaderActivity).setListener(this)
        rootView.findViewById<WeekDaysWidget>(R.id.week_days_widget)?.dayChanged = this
        rootView.findViewById<TextView>(R.id.minutes_value).setText(dailyGoal.toString())
        // Toggling the switch shows or hides the whole hour field; GONE also frees its layout
        // space.
        rootView.findViewById<SwitchMaterial>(R.id.daily_reminder_sw)?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                rootView.findViewById<TextInputLayout>(R.id.daily_reminder_hour)?.visibility = View.VISIBLE
            } else {
                rootView.findViewById<TextInputLayout>(R.id.daily_reminder_hour)?.visibility = View.GONE
            }
        }
        // The default hour is set before the adapter is attached, so no filtering runs on this
        // text.
        rootView.findViewById<AppCompatAutoCompleteTextView>(R.id.hour_reminder)?.setText(hours[2])
        rootView.findViewById<AppCompatAutoCompleteTextView>(R.id.hour_reminder)?.setAdapter(
            ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                hours
            )
        )
        // Both gaining and losing focus call showDropDown, so the full list opens without the user
        // typing.
        rootView.findViewById<AppCompatAutoCompleteTextView>(R.id.hour_reminder)?.setOnFocusChangeListener { _, _ ->
            view!!.findViewById<AppCompatAutoCompleteTextView>(R.id.hour_reminder).showDropDown()
        }
        return rootView
    }

    override fun totalDays(count: Int) {
        // The widget reports how many days are selected; for example, 5 days at the default 20
        // minutes shows 100.
        view?.findViewById<TextView>(R.id.total_value)?.text = "${count * dailyGoal}"
    }

    override fun onNextClick() {
        if (!visible) return
        super.onNextClick()
    }

    override fun setParams() {
        setParam("reading_days", getExcludeDaysString())
        setParam("daily_reminder", view?.findViewById<SwitchMaterial>(R.id.daily_reminder_sw)?.isChecked)
        setParam("daily_reminder_hour", view?.findViewById<AppCompatAutoCompleteTextView>(R.id.hour_reminder)?.text.toString())
    }

    override fun onVisibleFragment(position: Int) {
        // Only position 3 counts as this step; for any other position the Next button and the base
        // handling are left alone.
        visible = position == 3
        if (!visible) return
        if (visible) (activity as AddReaderActivity).enableNextButton(true)
        super.onVisibleFragment(position)
    }

    override fun updateView() {
        // daily_goal is cast to String before parsing, so it has to be stored as text.
        getParam("daily_goal").let {
            if (it != null && it.toString().isNotEmpty()) {
                dailyGoal = (it as String).toInt()
                view?.findViewById<TextView>(R.id.minutes_value)?.text = "$dailyGoal"
            }
        }
        // With no saved value, Saturday (6) and Sunday (7) start excluded.
        val excludeDays = (getParam("reading_days") ?: "6,7") as String
        handleExcludedDays(excludeDays)
        getParam("daily_reminder").let {
            if (it != null && it is Boolean) {
                view?.findViewById<SwitchMaterial>(R.id.daily_reminder_sw)?.isChecked = it
            }
        }
        // If the hour is not one of the entries, the non-local return leaves updateView and keeps
        // the current text.
        getParam("daily_reminder_hour")?.let {
            val position = getHourIndex(it as String)
            if (position < 0) return
            view?.findViewById<AppCompatAutoCompleteTextView>(R.id.hour_reminder)?.setAdapter(
                ArrayAdapter(
                    requireContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    hours
                )
            )
            // Passing false to setText stops the new text from filtering the dropdown list.
            view?.findViewById<AppCompatAutoCompleteTextView>(R.id.hour_reminder)?.setText(
                view!!.findViewById<AppCompatAutoCompleteTextView>(R.id.hour_reminder).adapter.getItem(
                    position
                ).toString(), false
            )
        }
    }

    /**
     * Each day is marked selected when its digit is missing from the list. For example, "6,7"
     * selects Monday to Friday. checkChecksState then lets the widget react to the new state.
     */
    private fun handleExcludedDays(excludeDays: String?) {
        if (excludeDays == null) return
        view?.findViewById<WeekDaysWidget>(R.id.week_days_widget)?.findViewById<TextView>(R.id.monday_checkbox)?.isSelected = !excludeDays.contains("1", true)
        view?.findViewById<WeekDaysWidget>(R.id.week_days_widget)?.findViewById<TextView>(R.id.tuesday_checkbox)?.isSelected = !excludeDays.contains("2", true)
        view?.findViewById<WeekDaysWidget>(R.id.week_days_widget)?.findViewById<TextView>(R.id.wednesday_checkbox)?.isSelected = !excludeDays.contains("3", true)
        view?.findViewById<WeekDaysWidget>(R.id.week_days_widget)?.findViewById<TextView>(R.id.thursday_checkbox)?.isSelected = !excludeDays.contains("4", true)
        view?.findViewById<WeekDaysWidget>(R.id.week_days_widget)?.findViewById<TextView>(R.id.friday_checkbox)?.isSelected = !excludeDays.contains("5", true)
        view?.findViewById<WeekDaysWidget>(R.id.week_days_widget)?.findViewById<TextView>(R.id.saturday_checkbox)?.isSelected = !excludeDays.contains("6", true)
        view?.findViewById<WeekDaysWidget>(R.id.week_days_widget)?.findViewById<TextView>(R.id.sunday_checkbox)?.isSelected = !excludeDays.contains("7", true)
        view!!.findViewById<WeekDaysWidget>(R.id.week_days_widget).checkChecksState()
    }

    /**
     * This is the inverse of handleExcludedDays. It adds "n," for each unselected day, so leaving
     * Saturday and Sunday unselected gives "6,7," and then "6,7".
     */
    private fun getExcludeDaysString(): String {
        var days = ""
        if (!view!!.findViewById<TextView>(R.id.monday_checkbox).isSelected) {
            days += "1,"
        }
        if (!view!!.findViewById<TextView>(R.id.tuesday_checkbox).isSelected) {
            days += "2,"
        }
        if (!view!!.findViewById<TextView>(R.id.wednesday_checkbox).isSelected) {
            days += "3,"
        }
        if (!view!!.findViewById<TextView>(R.id.thursday_checkbox).isSelected) {
            days += "4,"
        }
        if (!view!!.findViewById<TextView>(R.id.friday_checkbox).isSelected) {
            days += "5,"
        }
        if (!view!!.findViewById<TextView>(R.id.saturday_checkbox).isSelected) {
            days += "6,"
        }
        if (!view!!.findViewById<TextView>(R.id.sunday_checkbox).isSelected) {
            days += "7,"
        }
        // Drops the trailing comma; if every day is selected, the result stays "".
        if (days.isNotEmpty()) days = days.substring(0, days.length - 1)
        return days
    }

    private fun getHourIndex(hour: String?): Int {
        // A null hour maps to index 0, and text that is not in hours gives -1, which updateView
        // treats as unknown.
        return if (hour == null) 0 else hours.indexOf(hour)
    }

    override fun verifySelections() {
    }
}
