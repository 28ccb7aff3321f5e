/*
 * Sends the comprehension feature's network requests through a stateless singleton repository.
 * Each suspend method builds or forwards a request model to one of several API helper services and
 * returns the ResultCallback produced by that helper's safe-call wrapper. Most calls use
 * SimpleApiHelper.safeObjectApiCall, the V1 calls use ApiHelper.safeApiCall, and the logging
 * config uses SimpleGptHelper's own wrapper. The audio-answer request assembles multipart parts
 * from the request model and two ids read from PrefsConfig. uploadRecording is the one non-suspend
 * method: it PUTs a local file to a given URL on its own background coroutine.
 */
package com.garreno.readability.infra.refactoredrepo

import android.util.Log
import com.garreno.readability.comprehension.ComprehensionChatBodyModel
import com.garreno.readability.comprehension.ComprehensionGptRequestModel
import com.garreno.readability.comprehension.model.ComprehensionHistoryRequestModel
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.infra.api.SelfSigningClientBuilder
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ComprehensionBaseRepository
import com.garreno.readability.reading.comprehension.model.ComprehensionAnswerRequestModel
import com.garreno.readability.reading.model.ReadingLogModel
import com.garreno.readability.reading.model.RecordingDataModel
import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

object RefComprehensionRepository : ComprehensionBaseRepository() {

    /**
     * Sends the child's recorded answer as a multipart form with the file under "audioFile" and
     * its file name, plus user, kid, book and question ids as separate text/plain parts.
     */
    suspend fun speechToTextRequest(requestModel: ComprehensionGptRequestModel): ResultCallback<Any> {
        // setting of request model
        val file =
            requestModel.childAnswer.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData(
            "audioFile",
            requestModel.childAnswer.name,
            file
        )
        val bookId = requestModel.bookId.toRequestBody("text/plain".toMediaTypeOrNull())
        val questionId =
            requestModel.bookQuestionId.toRequestBody("text/plain".toMediaTypeOrNull())
        // Both ids are read as Long from preferences at call time and sent as decimal text, so the
        // value stored when this runs is the one used.
        val selectedKidId = PrefsConfig.getLong("SelectedKidId").toString()
            .toRequestBody("text/plain".toMediaTypeOrNull())
        val userId =
            PrefsConfig.getLong("UserId").toString().toRequestBody("text/plain".toMediaTypeOrNull())
        return SimpleApiHelper.safeObjectApiCall {
            SimpleGptHelper.apiService.postAudioFile(
                part, userId, selectedKidId, bookId, questionId
            )
        }
    }

    suspend fun postAnswerGPT(requestModel: ComprehensionChatBodyModel): ResultCallback<Any> {
        return SimpleApiHelper.safeObjectApiCall {
            SimpleGptHelper.apiService.postCompResponse(requestModel)
        }
    }

    suspend fun postReadingLogs(requestModel: ReadingLogModel): ResultCallback<Any> {
        return SimpleApiHelper.safeObjectApiCall {
            SimpleGptHelper.apiService.postLogs(requestModel)
        }
    }

    suspend fun postChatHistory(requestModel: ComprehensionHistoryRequestModel): ResultCallback<Any> {
        return SimpleApiHelper.safeObjectApiCall {
            NewApiHelper.apiService.postCompChat(requestModel)
        }
    }

    suspend fun getComprehensionExtraWords(): ResultCallback<Any> {
        return SimpleApiHelper.safeObjectApiCall {
            SimpleApiHelper.apiService.getCompExtraWords()
        }
    }

    /**
     * The three ids are cast from the map, so a missing key or a non-Long value such as an Int
     * throws inside the lambda given to safeApiCall; the last argument is always 0L.
     */
    suspend fun getQuestionV1(requestMap: HashMap<String, Any>): ResultCallback<Any> {
        return ApiHelper.safeApiCall {
            ApiHelper.apiService.getQuestionV1(
                requestMap["pid"] as Long, requestMap["chid"] as Long, requestMap["bid"] as Long, 0L
            )
        }
    }

    /**
     * "answerdetails" must hold a ComprehensionAnswerRequestModel and "chid" a Long, or the cast
     * throws.
     */
    suspend fun postAnswerV1(requestMap: HashMap<String, Any>): ResultCallback<Any> {
        return ApiHelper.safeApiCall {
            ApiHelper.apiService.postAnswerV1(
                requestMap["chid"] as Long, requestMap["answerdetails"] as ComprehensionAnswerRequestModel
            )
        }
    }


    suspend fun getUploadUrl(recordingModel: RecordingDataModel): ResultCallback<Any> {
        return SimpleApiHelper.safeObjectApiCall {
            SimpleGptHelper.apiService.postRecordingData(recordingModel)
        }
    }

    /**
     * Returns at once without a result, because the upload runs in a new IO-dispatcher scope that
     * no caller holds or cancels.
     */
    fun uploadRecording(url: String, file: File) {
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        // This overrides the BASIC level set above, so request and response bodies are logged.
        logging.level = HttpLoggingInterceptor.Level.BODY
        // Each phase and the whole call are capped at 90 seconds.
        val httpClient = OkHttpClient().newBuilder()
            .callTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .connectTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(SelfSigningClientBuilder.hostInterceptor)
            .addInterceptor(logging)
            .build()
        val mediaType = "audio/wave".toMediaTypeOrNull()
        val body = file.asRequestBody(mediaType)
        // The file is sent as a PUT body with the audio/wave type.
        val request = Request.Builder().url(url).method("PUT", body)
            .addHeader("Transfer-Encoding", "chunked")
            .addHeader("Content-Type", "audio/wave")
            .build()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = httpClient.newCall(request).execute()
                // use closes the response; the ResultCallback built here is not returned or stored
                // anywhere.
                response.use {
                    if (it.isSuccessful) ResultCallback.SuccessBase(BaseModel())
                    else ResultCallback.Error(ResponseError(404, ""))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("uploadAudio", "uploadAudio: ${e.message}")
            }
        }
    }

    suspend fun getLoggingConfig(userId: Long): ResultCallback<Any> {
        return SimpleGptHelper.safeObjectApiCall {
            SimpleGptHelper.apiService.getConfig(userId)
        }
    }
}
