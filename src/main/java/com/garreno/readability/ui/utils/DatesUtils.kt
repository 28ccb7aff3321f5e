/*
 * Date helpers for the UI: a once-per-day paywall check kept in PrefsConfig, forgiving date
 * parsing, whole-day differences, a day-change check in the PST zone and a UTC timestamp. Only the
 * paywall check keeps state, in that stored preference.
 */
package com.garreno.readability.ui.utils

import com.garreno.readability.infra.preferences.PrefsConfig
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DatesUtils {
    private const val DATE_FORMAT = "MM/dd/yyyy"

    fun wasPaywallShownToday(): Boolean {
        // Returns false here without recording today's date.
        if (PrefsConfig.getString("showLinkScreen") == "payless_trial") return false

        val dateStringSaved = PrefsConfig.getString("last_date_payless_showed")

        val cal: Calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat(DATE_FORMAT)
        val todayDate = sdf.format(cal.time)

        // The first call on a given day stores the date and returns false; later calls that day
        // return true.
        if (dateStringSaved == todayDate) return true
        else {
            //save new value
            PrefsConfig.setString("last_date_payless_showed", todayDate)
            return false
        }
    }

    fun convertToDate(dateFormat: String, date: String): Date? {
        // Lenient parsing rolls out-of-range fields over, and if both formats fail the current
        // time is returned, so bad input reads as now.
        val formatter = SimpleDateFormat(dateFormat, Locale.ENGLISH).apply { setLenient(true) }

        var parsedDate: Date? = null
        try {
            parsedDate = formatter.parse(date)
        } catch (e: Exception) {
            val formatter2 = SimpleDateFormat("MMM d yyyy HH:mm", Locale.ENGLISH)
            try {
                parsedDate = formatter2.parse(date)
            } catch (e: Exception) {
                parsedDate = Calendar.getInstance().time
            }
        }
        return parsedDate
    }

    private fun isDateNewerThan(creationDate: String, dateToCompare: String):Boolean{
        // True when the creation date is on or after the other date, both read as MMM d yyyy.
        val creationDate = convertToDate("MMM d yyyy", creationDate)?.time
        val removalDate = convertToDate("MMM d yyyy", dateToCompare)?.time
        return creationDate!! >= removalDate!!
    }

    fun isNewUserForRemoteConfig(creationDate: String) : Boolean{
        return isDateNewerThan(creationDate, "Nov 18 2022")
    }

    fun getDaysDifference(creationDate: Date?): Int {
        if (creationDate == null)
            return 0
        val today = Calendar.getInstance().time
        val differenceInMiliseconds: Long = today.time - creationDate.time

        // Whole days, truncated: 36 hours gives 1, and a future date gives a negative count.
        val diffDays =
            (differenceInMiliseconds / (1000 * 60 * 60 * 24)).toInt()
        return diffDays
    }

    fun getDaysDifference(timeMillis: Long): Int {
        if (timeMillis == 0L)
            // Zero millis counts as one day, not as the distance from the epoch.
            return 1
        val today = Calendar.getInstance().time
        val differenceInMiliseconds: Long = today.time - timeMillis

        val diffDays =
            (differenceInMiliseconds / (1000 * 60 * 60 * 24)).toInt()
        return diffDays
    }

    fun areDifferentDaysInPST(lastDay: Int): Boolean {
        val now = Calendar.getInstance()
        now.timeZone = TimeZone.getTimeZone("PST")
        // Only the day of year is compared, so the same day number in another year counts as the
        // same day.
        return lastDay != now.get(Calendar.DAY_OF_YEAR)
    }

    fun getWordLogCreatedDate() :String{
        val timeZoneUtc: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        timeZoneUtc.setTimeZone(TimeZone.getTimeZone("UTC"))
        // A Date holds an instant, so the calendar's zone has no effect; the formatter renders it
        // in UTC without zone or milliseconds.
        val calendarUtc: Calendar = Calendar.getInstance(TimeZone.getDefault())
        return timeZoneUtc.format(calendarUtc.time)
    }
}
