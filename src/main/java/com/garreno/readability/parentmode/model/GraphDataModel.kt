/*
 * Holds graph values as strings that Gson fills from lowercase JSON keys. Each metric such as
 * accuracy, comp, duration and wpm is paired with a total field, and every value defaults to an
 * empty string. The class is serializable so it can travel with the dashboard.
 */
package com.garreno.readability.parentmode.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GraphDataModel(
    @SerializedName("accuracy")
    val accuracy: String = "",
    @SerializedName("accuracytotal")
    val accuracyTotal: String = "",
    @SerializedName("comp")
    val comp: String = "",
    @SerializedName("comptotal")
    val compTotal: String = "",
    @SerializedName("duration")
    val duration: String = "",
    @SerializedName("durationtotal")
    val durationTotal: String = "",
    @SerializedName("storytimeduration")
    val storyTimeDuration: String = "",
    @SerializedName("wpm")
    val wpm: String = "",
    @SerializedName("wpmtotal")
    val wpmTotal: String = "",
    @SerializedName("xdata")
    val xdata: String = ""
) : Serializable
