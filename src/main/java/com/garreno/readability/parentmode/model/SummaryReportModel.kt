/*
 * Holds one summary report's reading metrics (accuracy, comprehension, duration and words per
 * minute), each as a value, a total, a unit label and a title, plus a chart title and a story-time
 * duration. Gson fills it from the JSON keys named in each SerializedName, so a property name can
 * differ from its key, as accuracyUnit reads "accuracymeasurementunit".
 */
package com.garreno.readability.parentmode.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable lets the whole report be passed as one object; only the accuracy pair is Float, so
 * the other measures hold whole numbers only.
 */
data class SummaryReportModel(

    @SerializedName("accuracy") val accuracy: Float,
    @SerializedName("accuracymeasurementunit") val accuracyUnit: String,
    @SerializedName("accuracytitle") val accuracyTitle: String,
    @SerializedName("accuracytotal") val accuracyTotal: Float,

    @SerializedName("charttitle") val chartTitle: String,

    @SerializedName("comp") val comp: Int,
    @SerializedName("compmeasurementunit") val compUnit: String,
    @SerializedName("comptitle") val compTitle: String,
    @SerializedName("comptotal") val compTotal: Int,


    @SerializedName("duration") val duration: Int,
    @SerializedName("durationmeasurementunit") val durationUnit: String,
    @SerializedName("durationtitle") val durationTitle: String,
    @SerializedName("durationtotal") val durationTotal: Int,

    @SerializedName("storytimeduration") val storyTime: Int,


    @SerializedName("wpm") val wpm: Int,
    @SerializedName("wpmmeasurementunit") val wpmUnit: String,
    @SerializedName("wpmtitle") val wpmTitle: String,
    @SerializedName("wpmtotal") val wpmTotal: Int,

    ) : Serializable
