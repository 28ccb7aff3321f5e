/*
 * Wraps three API calls in LiveData objects that start their request only once observed. Each
 * method stores a fresh Job in the job field inherited from BaseRepository. Each onActive launches
 * a coroutine on the IO dispatcher under that job and calls the api service through
 * sendAndReadJSON. It then switches to the main thread to post the result and complete the job.
 * Callers pass a map whose keys must match the casts, with ids boxed as Long.
 */
package com.garreno.readability.infra.repository

import androidx.lifecycle.LiveData
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.infra.api.RetrofitBuilder
import com.garreno.readability.infra.api.VttIssueInfos
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BookHomeRepository : BaseRepository() {

    fun getBookData(requestMap: HashMap<String, Any?>): LiveData<Any?> {

        // Keeps a local reference to the new Job while also publishing it through the inherited
        // job field.
        val requestJob = Job().also { job = it }

        return object : LiveData<Any?>() {

            override fun onActive() {
                super.onActive()
                // This request's job is captured when the method returns, so a later call's
                // Job() does not replace it.
                requestJob.also { theJob ->
                    CoroutineScope(Dispatchers.IO + theJob + CoroutineExceptionHandler { _, _ -> }).launch {

                        // Each entry must be present and stored as a Long; a missing key or an Int
                        // throws inside the coroutine, the empty exception handler swallows it,
                        // and the LiveData never gets a value.
                        val pid = requestMap["pid"] as Long
                        val chId = requestMap["chid"] as Long
                        val bId = requestMap["bid"] as Long
                        val bcId = requestMap["bcid"] as Long
                        val pageId = requestMap["pageid"] as Long
                        val attempt = requestMap["attempt"] as Long

                        // A BaseModel result is posted as it is; any other result is taken to be a
                        // JSON string.
                        when (val response = sendAndReadJSON(RetrofitBuilder.apiService.getBookData(pid, chId, bId, bcId, pageId, attempt))) {
                            is BaseModel -> withContext(Dispatchers.Main) {
                                // LiveData value may only be set on the main thread, hence the
                                // switch away from IO.
                                value = response
                                theJob.complete()
                            }

                            else -> {
                                val gson = GsonBuilder().create()
                                // Only the object under "data" is deserialized, so for
                                // {"data":{...}} the outer fields are dropped; a missing "data"
                                // key throws and is swallowed by the handler.
                                val resultModel: BookResponseModel = gson.fromJson(JSONObject(response as String).getJSONObject("data").toString(), BookResponseModel::class.java)

                                withContext(Dispatchers.Main) {
                                    value = resultModel
                                    theJob.complete()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun uploadLogData(requestMap: HashMap<String, Any?>): LiveData<Any?> {
        job = Job()

        return object : LiveData<Any?>() {
            override fun onActive() {
                super.onActive()
                // Reads the shared job field when the LiveData becomes active, not when
                // uploadLogData was called.
                job?.also { theJob ->
                    CoroutineScope(Dispatchers.IO + theJob).launch {
                        val chId = requestMap["chid"] as Long
                        // The "log" entry is passed as the status argument, and the whole map is
                        // sent as well.
                        val status = requestMap["log"] as Long

                        // With only an else branch, every result, including a BaseModel, is posted
                        // unchanged.
                        when (val response = sendAndReadJSON(RetrofitBuilder.apiService.uploadLogData(requestMap, chId, status))) {
                            else -> {
                                withContext(Dispatchers.Main) {
                                    value = response
                                    theJob.complete()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun uploadVttIssue(requestMap: HashMap<String, Any?>): LiveData<Any?> {

        job = Job()

        return object : LiveData<Any?>() {

            override fun onActive() {
                super.onActive()
                job?.also { theJob ->
                    CoroutineScope(Dispatchers.IO + theJob).launch {

                        val pid = requestMap["pid"] as Long
                        // The "vtt_issue" entry must already be a VttIssueInfos instance, or the
                        // cast throws.
                        val vttIssueInfo = requestMap["vtt_issue"] as VttIssueInfos

                        when (val response = sendAndReadJSON(RetrofitBuilder.apiService.postVttIssue(pid, vttIssueInfo))) {
                            else -> {
                                withContext(Dispatchers.Main) {
                                    value = response
                                    theJob.complete()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
