/*
 * Unpacks report parameters from a caller-built map and forwards them to the matching API service
 * call, wrapped in an ApiHelper safe-call helper that returns a ResultCallback.
 */
package com.garreno.readability.infra.refactoredrepo

import com.garreno.readability.core.data.model.response_model.WeeklyReportModel
import com.garreno.readability.infra.repository.BaseRepository

object RefReportsRepository : BaseRepository() {
    suspend fun getWeeklyReport(requestMap: HashMap<String, Any>): ResultCallback<out Any> =
        ApiHelper.safeApiCall({
            // These casts are unchecked: a missing key or a wrong type, such as 5 instead of 5L,
            // throws when the lambda runs.
            val pid = requestMap["pid"] as Long
            val chid = requestMap["chid"] as Long
            // weekReport must be stored as an Int, unlike the Long ids.
            val weekReport = requestMap["weekReport"] as Int
            ApiHelper.apiService.getWeeklyReport(pid, chid, weekReport)
        }, WeeklyReportModel::class.java, false, true)


    suspend fun getCustomReport(requestMap: HashMap<String, Any>): ResultCallback<out Any> =
        ApiHelper.safeObjectApiCall({
            val pid = requestMap["pid"] as Long
            val chid = requestMap["chid"] as Long
            // The dates and aggregate are forwarded as raw strings without validation.
            val startdate = requestMap["startdate"] as String
            val enddate = requestMap["enddate"] as String
            val aggregate = requestMap["aggregate"] as String
            ApiHelper.apiService.getCustomReport(pid, chid, startdate, enddate, aggregate)
        })

    suspend fun getDayReport(requestMap: HashMap<String, Any>): ResultCallback<out Any> =
        ApiHelper.safeObjectApiCall({
            // The same Long rule for pid and chid applies here as in the other reports.
            val pid = requestMap["pid"] as Long
            val chid = requestMap["chid"] as Long
            val dayDate = requestMap["dayDate"] as String
            ApiHelper.apiService.getDayReport(pid, chid, dayDate)
        })
}
