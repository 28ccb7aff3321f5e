/*
 * Groups the per-day report rows, books read (from the JSON key readbooks), a summary and graph
 * data into one serializable dashboard payload.
 */
package com.garreno.readability.parentmode.model

import com.garreno.readability.core.data.model.BookModel
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Dashboard(
    val dashboard: List<ItemReportModel>,
    @SerializedName("readbooks")
    val readBooks: List<BookModel>,
    val summary: SummaryReportModel,
    val graphdata: GraphDataModel
) : Serializable
