/*
 * Wraps weekly report entries from the key "data", which stays null when missing.
 */
package com.garreno.readability.core.data.model.response_model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class WeeklyReportModel(
    @SerializedName("data")
    var data: List<WeeklyReportInfoModel>? = null
) : Serializable
