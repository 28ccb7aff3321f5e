/*
 * Labels a date for section headers as Today or Yesterday, and otherwise as weekday, day and month
 * abbreviation.
 */
package com.garreno.readability.ui.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

fun Date.getDateSection(): String {
    val timeNow = Calendar.getInstance().time

    // Both labels need the month to match now, and Today compares only month and day of month.
    if (timeNow.month == this.month) {
        if (timeNow.date == this.date)
            return "Today"
        else {
            // check if its yesterday
            val yesterday = Calendar.getInstance()
            yesterday.add(Calendar.DAY_OF_YEAR, -1)
            val calendar = Calendar.getInstance()
            calendar.time = this

            if (yesterday[Calendar.DAY_OF_YEAR] == calendar[Calendar.DAY_OF_YEAR]) {
                return "Yesterday"
            }
        }
    }

    val sdf = SimpleDateFormat("EEE d MMM")
    return sdf.format(this)

}
