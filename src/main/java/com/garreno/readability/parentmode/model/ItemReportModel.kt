/*
 * Holds one report entry where accuracy, comp, duration and wpm each pair a value with a unit,
 * title and total, alongside date fields and the chid and pid strings.
 */
package com.garreno.readability.parentmode.model

import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also emits a no-argument JVM constructor; Java
 * serialization works since all properties are String, Int or Float.
 */
data class ItemReportModel(
    val accuracy: Float = 0F,
    val accuracymeasurementunit: String = "%",
    val accuracytitle: String = "",
    val accuracytotal: Float = 100f,
    val charttitle: String = "",
    val chid: String = "",
    val comp: Int = 0,
    val compmeasurementunit: String = "",
    val comptitle: String = "",
    val comptotal: Int = 0,
    val date: String = "",
    val day: Int = 0,
    val dayofweek: String = "",
    val duration: Int = 0,
    val durationmeasurementunit: String = "m",
    val durationtitle: String = "",
    val durationtotal: Int = 0,
    val storytimedurationtitle: String = "",
    val storytimeduration: Int = 0,
    val month: String = "",
    val monthname: String = "",
    val pid: String = "",
    val week: String = "",
    val wpm: Int = 0,
    val wpmmeasurementunit: String = "",
    val wpmtitle: String = "",
    val wpmtotal: Int = 0,
    val year: Int = 0
) : Serializable
