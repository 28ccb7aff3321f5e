/*
 * Holds one day's reading figures as display strings, along with selection and timing flags, and
 * decides whether that day's read books should be listed.
 */
package com.garreno.readability.home.dayreport

import java.io.Serializable

data class DayReportModel(
    var isSelected: Boolean,
    val isToday: Boolean,
    val inFuture: Boolean,
    val dayNumber: String,
    val minutes: String,
    val comprehension: String,
    val accuracy: String,
    var dayName:String,
    val date:String
) : Serializable {
    /**
     * True only for a past day whose minutes text is not exactly "0m", so a past day with "12m" is
     * true and today is false.
     */
    fun shouldShowReadBooks(): Boolean {
        return !inFuture && !isToday && minutes != "0m"
    }
}
