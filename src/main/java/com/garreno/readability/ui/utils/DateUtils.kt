/*
 * Turns a period constant into a start and end date, both formatted as MM/dd/yyyy from the
 * device's current local time. Each branch moves one Calendar and formats it once or twice, and an
 * unknown selection returns two empty strings.
 */
package com.garreno.readability.ui.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.Pair

class DateUtils {

    /***
     *
     * @param selection: one of the period constants below.
     * @return: a pair of dates in String. First one is start point, last is end.
     */
    fun getRangeDates(selection: Int): Pair<String, String> {
        val calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat(DATE_FORMAT, Locale.US)

        var startDate = ""
        var endDate = ""

        when (selection) {
            TODAY -> {
                startDate = sdf.format(calendar.time)
                endDate = startDate
            }
            YESTERDAY -> {
                calendar.add(Calendar.DATE, -1)
                startDate = sdf.format(calendar.time)
                endDate = startDate
            }
            THIS_WEEK -> {
                // The first day must be set before moving to Sunday, so the Sunday chosen is the
                // one opening the current week; on a Wednesday it goes back three days, and adding
                // six then gives Saturday.
                calendar.firstDayOfWeek = Calendar.SUNDAY
                calendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
                startDate = sdf.format(calendar.time)
                calendar.add(Calendar.DATE, 6)
                endDate = sdf.format(calendar.time)
            }
            LAST_WEEK -> {
                // Stepping back a week first makes the same Sunday-to-Saturday span fall on the
                // previous week.
                calendar.add(Calendar.WEEK_OF_YEAR, -1)
                calendar.firstDayOfWeek = Calendar.SUNDAY
                calendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
                startDate = sdf.format(calendar.time)
                calendar.add(Calendar.DATE, 6)
                endDate = sdf.format(calendar.time)
            }
            THIS_MONTH -> {
                // The end is today, not the month's last day, so the range covers only the days so
                // far.
                endDate = sdf.format(calendar.time)
                calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMinimum(Calendar.DAY_OF_MONTH)
                startDate = sdf.format(calendar.time)
            }
            LAST_MONTH -> {
                calendar.add(Calendar.MONTH, -1)
                // The month step may clamp the day, such as the 31st into a 30-day month, but day
                // 1 and getActualMaximum then give the whole month, 28 or 29 days for February.
                calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMinimum(Calendar.DAY_OF_MONTH)
                startDate = sdf.format(calendar.time)
                calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                endDate = sdf.format(calendar.time)
            }
        }

        return Pair(startDate, endDate)
    }

    companion object {
        const val TODAY = 0
        const val YESTERDAY = 1
        const val THIS_WEEK = 2
        const val LAST_WEEK = 3
        const val THIS_MONTH = 4
        const val LAST_MONTH = 5

        private const val DATE_FORMAT = "MM/dd/yyyy"
    }
}
