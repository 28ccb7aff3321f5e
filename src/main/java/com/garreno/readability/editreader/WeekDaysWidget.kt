/*
 * Custom horizontal row of seven day toggles that reports how many days are selected. Each day is
 * a TextView whose isSelected flag acts as the toggle, and checksMap mirrors those flags by day
 * name. Every click or resync recounts the true entries and passes the count to the optional
 * dayChanged listener. All days start selected, so the initial count is 7. Callers should call
 * checkChecksState after changing a view's selection from outside, since only clicks and that
 * method refresh the map.
 */
package com.garreno.readability.editreader

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.garreno.readability.R

class WeekDaysWidget @JvmOverloads constructor
    (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

        // Listener that receives the number of selected days, from 0 to 7, after every toggle or
        // resync.
        interface OnDayChanged {
            fun totalDays(totalSelectedDay: Int)
        }

        var dayChanged: OnDayChanged? = null
        // Holds one entry per day, keyed by lowercase name. Only these seven keys are ever
        // written, so the count never exceeds 7.
        private val checksMap = LinkedHashMap<String, Boolean>()

        init {
            init(context)
        }

        /**
         * Initialize the control
         */
        private fun init(context: Context) {
            // Inflate the layout
            val inflater = LayoutInflater.from(context)
            // attachToRoot is true, so the layout's views become children of this LinearLayout and
            // findViewById on this widget can find them.
            inflater.inflate(R.layout.week_days_view, this, true)
            orientation = HORIZONTAL
            // Runs inside the constructor, before any listener can be assigned, so the count
            // computed here reaches no listener.
            setDefaultState()

            findViewById<TextView>(R.id.sunday_checkbox).setOnClickListener {
                // Toggles the day, copies the new flag into the map, then reports the new total.
                // For example, one click here with all seven days selected reports 6.
                findViewById<TextView>(R.id.sunday_checkbox).isSelected = !findViewById<TextView>(R.id.sunday_checkbox).isSelected
                checksMap["sunday"] = findViewById<TextView>(R.id.sunday_checkbox).isSelected
                setTotalDays()
            }

            findViewById<TextView>(R.id.monday_checkbox).setOnClickListener {
                findViewById<TextView>(R.id.monday_checkbox).isSelected = !findViewById<TextView>(R.id.monday_checkbox).isSelected
                checksMap["monday"] = findViewById<TextView>(R.id.monday_checkbox).isSelected
                setTotalDays()
            }

            findViewById<TextView>(R.id.tuesday_checkbox).setOnClickListener {
                findViewById<TextView>(R.id.tuesday_checkbox).isSelected = !findViewById<TextView>(R.id.tuesday_checkbox).isSelected
                checksMap["tuesday"] = findViewById<TextView>(R.id.tuesday_checkbox).isSelected
                setTotalDays()
            }

            findViewById<TextView>(R.id.wednesday_checkbox).setOnClickListener {
                findViewById<TextView>(R.id.wednesday_checkbox).isSelected = !findViewById<TextView>(R.id.wednesday_checkbox).isSelected
                checksMap["wednesday"] = findViewById<TextView>(R.id.wednesday_checkbox).isSelected
                setTotalDays()
            }

            findViewById<TextView>(R.id.thursday_checkbox).setOnClickListener {
                findViewById<TextView>(R.id.thursday_checkbox).isSelected = !findViewById<TextView>(R.id.thursday_checkbox).isSelected
                checksMap["thursday"] = findViewById<TextView>(R.id.thursday_checkbox).isSelected
                setTotalDays()
            }

            findViewById<TextView>(R.id.friday_checkbox).setOnClickListener {
                findViewById<TextView>(R.id.friday_checkbox).isSelected = !findViewById<TextView>(R.id.friday_checkbox).isSelected
                checksMap["friday"] = findViewById<TextView>(R.id.friday_checkbox).isSelected
                setTotalDays()
            }

            findViewById<TextView>(R.id.saturday_checkbox).setOnClickListener {
                findViewById<TextView>(R.id.saturday_checkbox).isSelected = !findViewById<TextView>(R.id.saturday_checkbox).isSelected
                checksMap["saturday"] = findViewById<TextView>(R.id.saturday_checkbox).isSelected
                setTotalDays()
            }
        }

        private fun setDefaultState(){
            findViewById<TextView>(R.id.sunday_checkbox).isSelected = true
            findViewById<TextView>(R.id.monday_checkbox).isSelected = true
            findViewById<TextView>(R.id.tuesday_checkbox).isSelected = true
            findViewById<TextView>(R.id.wednesday_checkbox).isSelected = true
            findViewById<TextView>(R.id.thursday_checkbox).isSelected = true
            findViewById<TextView>(R.id.friday_checkbox).isSelected = true
            findViewById<TextView>(R.id.saturday_checkbox).isSelected = true
            checkChecksState()
        }

        // Rebuilds every map entry from the current view flags and notifies the listener, so
        // outside changes to a day's isSelected are counted only after this runs.
        fun checkChecksState(){
            checksMap["sunday"] = findViewById<TextView>(R.id.sunday_checkbox).isSelected
            checksMap["monday"] = findViewById<TextView>(R.id.monday_checkbox).isSelected
            checksMap["tuesday"] = findViewById<TextView>(R.id.tuesday_checkbox).isSelected
            checksMap["wednesday"] = findViewById<TextView>(R.id.wednesday_checkbox).isSelected
            checksMap["thursday"] = findViewById<TextView>(R.id.thursday_checkbox).isSelected
            checksMap["friday"] = findViewById<TextView>(R.id.friday_checkbox).isSelected
            checksMap["saturday"] = findViewById<TextView>(R.id.saturday_checkbox).isSelected
            setTotalDays()
        }

        // Counts the true values in the map without notifying anyone, giving the same number
        // setTotalDays would report.
        fun getTotalSelectedDays(): Int {
            var selectedDays = 0
            for (key in checksMap.values){
                if(key){
                    selectedDays++
                }
            }
            return selectedDays
        }

        private fun setTotalDays(){
            var selectedDays = 0
            for (key in checksMap.values){
                if(key){
                    selectedDays++
                }
            }
            // Nothing is reported when no listener is set, and the count is not stored.
            dayChanged?.totalDays(selectedDays)
        }

}
