/*
 * Declares a second Retrofit interface for config, chat, recording, speech-to-text, log and
 * word-list calls, each a suspend method that returns retrofit2.Response. Paths are resolved
 * against the base URL of the Retrofit instance that builds it. The one exception is
 * postRecordingFile, whose @Url argument can replace that URL entirely. The multipart calls send
 * the audio as a MultipartBody.Part alongside plain RequestBody fields.
 */
package com.garreno.readability.infra.api

import com.garreno.readability.comprehension.ComprehensionChatBodyModel
import com.garreno.readability.comprehension.ComprehensionChatResponseModel
import com.garreno.readability.comprehension.ComprehensionGptResponseModel
import com.garreno.readability.infra.apiservices.basemodel.SimpleResponseModel
import com.garreno.readability.reading.comprehension.model.CompExtraWords
import com.garreno.readability.reading.model.ConfigurationResponseModel
import com.garreno.readability.reading.model.ReadingLogModel
import com.garreno.readability.reading.model.RecordingDataModel
import com.garreno.readability.reading.model.RecordingUrlModel

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Url

interface SimpleApiService {

//    -----------------------------------GPT Chat CALLS-----------------------------------
    @GET("users/{pid}/config")
    suspend fun getConfig(@Path("pid") parentId:Long): Response<ConfigurationResponseModel>

    @POST("chat")
    suspend fun postCompResponse(@Body chatModel: ComprehensionChatBodyModel): Response<ComprehensionChatResponseModel>

    @POST("recordings")
    suspend fun postRecordingData(@Body recordingDataModel: RecordingDataModel): Response<RecordingUrlModel>

    @POST("v2/speech-to-text")
    @Multipart
    suspend fun postAudioFile(
        @Part audioFile: MultipartBody.Part,
        @Part("userId") userId: RequestBody,
        @Part("readerId") readerId: RequestBody,
        @Part("bookId") bookId: RequestBody,
        @Part("questionId") questionId: RequestBody
    ): Response<ComprehensionGptResponseModel>

    @PUT
    @Multipart
    suspend fun postRecordingFile(
        @Url uploadUrl: String,
        @Part audioFile: MultipartBody.Part
    ): Response<ComprehensionGptResponseModel>

//    ----------------------------LOG----------------------------------
    @POST("logs")
    suspend fun postLogs(@Body logModel: ReadingLogModel): Response<SimpleResponseModel>

//    ----------------------------COMP EXTRA WORDS----------------------------------
@GET("comp-dataset.json")
suspend fun getCompExtraWords(): Response<CompExtraWords>

}
