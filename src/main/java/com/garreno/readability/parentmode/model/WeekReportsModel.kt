/*
 * Holds one week's report metrics, with the same four measure groups plus a unit label and a title
 * for story time.
 */
package com.garreno.readability.parentmode.model

/**
 * Without SerializedName, Gson takes the property names as the JSON keys; accuracy is Int here
 * while accuracytotal is Float.
 */
data class WeekReportsModel(
    val accuracy: Int,
    val accuracymeasurementunit: String,
    val accuracytitle: String,
    val accuracytotal: Float,
    val comp: Int,
    val compmeasurementunit: String,
    val comptitle: String,
    val comptotal: Int,
    val duration: Int,
    val durationmeasurementunit: String,
    val durationtitle: String,
    val durationtotal: Int,
    val storytimemeasurementunit: String,
    val storytimetitle: String,
    val storytime: Int,
    val wpm: Int,
    val wpmmeasurementunit: String,
    val wpmtitle: String,
    val wpmtotal: Int
)
