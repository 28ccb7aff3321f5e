/*
 * A singleton repository that turns caller-built parameter maps into calls on
 * ApiHelper.apiService. Each method pulls values out of the map by key and casts them to the type
 * the endpoint takes. It runs the call inside ApiHelper.safeApiCall, which is also given a
 * response class, or inside ApiHelper.safeObjectApiCall, which is not. It then returns the
 * resulting ResultCallback. Callers must fill the map with the exact keys and boxed types each
 * method reads.
 */
package com.garreno.readability.infra.refactoredrepo

import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.infra.api.VttIssueInfos
import com.garreno.readability.infra.repository.BaseRepository

object RefBookHomeRepository : BaseRepository() {

    /**
     * The six keys must hold Long values, since an Int or a missing key fails the cast inside the
     * lambda; the response is handed over along with BookResponseModel as its target class.
     */
    suspend fun getBookDataWithErrorHandling(requestMap: HashMap<String, Any>): ResultCallback<*> {
        return ApiHelper.safeApiCall({
            ApiHelper.apiService.getBookData(
                requestMap["pid"] as Long,
                requestMap["chid"] as Long,
                requestMap["bid"] as Long,
                requestMap["bcid"] as Long,
                requestMap["pageid"] as Long,
                requestMap["attempt"] as Long,
            )
        }, BookResponseModel::class.java)

    }

    suspend fun getBookDataV1WithErrorHandling(requestMap: HashMap<String, Any>): ResultCallback<*> {
        return ApiHelper.safeObjectApiCall(
            {
                ApiHelper.apiService.getBookDataV1(
                    requestMap["pid"] as Long,
                    requestMap["chid"] as Long,
                    requestMap["bid"] as Long,
                    requestMap["bcid"] as Long,
                    requestMap["pageid"] as Long,
                    requestMap["attempt"] as Long,
                )
            }
        )

    }

    /**
     * The whole map is sent along with the separately cast chid and log values, so those two keys
     * also appear inside it.
     */
    suspend fun uploadLogData(requestMap: HashMap<String, Any>): ResultCallback<*> {
        return ApiHelper.safeObjectApiCall(
            {
                ApiHelper.apiService.uploadLogData(
                    requestMap,
                    requestMap["chid"] as Long,
                    requestMap["log"] as Long
                )
            })

    }

    /**
     * The value under vtt_issue must already be a VttIssueInfos, and String::class.java is passed
     * as the response class.
     */
    suspend fun uploadVttIssue(requestMap: HashMap<String, Any>): ResultCallback<*> {
        return ApiHelper.safeApiCall({
            ApiHelper.apiService.postVttIssue(requestMap["pid"] as Long,requestMap["vtt_issue"] as VttIssueInfos)
        }, String::class.java)
    }

    suspend fun getBookInfo(bookId: Long): ResultCallback<*> {
        return ApiHelper.safeObjectApiCall({
            ApiHelper.apiService.getBookInfo(bookId)
        })
    }


    suspend fun getLibraryBooks(requestMap: HashMap<String, Any>): ResultCallback<*> {
        // The library list is always requested unfiltered, 30 items per page
        requestMap["filter"] = ""
        // These writes change the caller's own map and replace any filter or pagesize it held;
        // pagesize is stored as an Int so the later cast to Int succeeds.
        requestMap["pagesize"] = 30


        return ApiHelper.safeObjectApiCall({
            ApiHelper.apiService.getLibraryBooks(
                requestMap["pid"] as Long, requestMap["chid"] as Long,
                requestMap["page"] as Int, requestMap["filter"] as String,
                requestMap["pagesize"] as Int, requestMap["format"] as String,
            )
        })
    }


}
