/*
 * Wraps Retrofit calls to one JSON service and turns each response or exception into a
 * ResultCallback. The singleton builds its SimpleApiService when the object is first initialized,
 * using an OkHttp client with the host interceptor and a Gson converter. Each safe call invokes
 * the supplied suspend lambda, maps unsuccessful HTTP codes to Error with the error body text, and
 * maps exceptions to Error coded 404. The Comprehension variant and safeApiCall first sort the
 * body into a bare BaseModel or a data-carrying string, then deserialize the string into the
 * requested class.
 */
package com.garreno.readability.infra.refactoredrepo

import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.infra.api.SelfSigningClientBuilder
import com.garreno.readability.infra.api.SimpleApiService
import com.garreno.readability.infra.repository.BaseRepository
import com.garreno.readability.infra.repository.UserRepository
import com.google.gson.GsonBuilder
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

object SimpleApiHelper : BaseRepository() {

    /**
     * The init block calls this, so apiService is assigned before any caller can read it.
     */
    private fun makeService() {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api.service.example/common/")
            .client(OkHttpClient.Builder().addInterceptor(SelfSigningClientBuilder.hostInterceptor).build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        apiService = retrofit.create(SimpleApiService::class.java)
    }

    lateinit var apiService: SimpleApiService

    init {
        makeService()
    }

    /**
     * Parses the body as a BaseModel and returns the raw string when statusCode is at least -1 and
     * data is present; otherwise it returns the parsed BaseModel. For example, statusCode 200 with
     * a data field gives back the string, while the same code with no data gives the BaseModel. A
     * missing statusCode throws at the non-null assertion.
     */
    fun sendAndReadJSONComprehension(response: String): Any {
        val writtenJson = GsonBuilder().create().fromJson(response, BaseModel::class.java)
        val statucCode = writtenJson.statusCode!!
        return if (statucCode >= -1 && writtenJson.data != null){
            response
        } else{
            writtenJson
        }
    }

    /**
     * Returns the body object as is, with no conversion to another class; a successful call with a
     * null body yields SuccessBase holding a new BaseModel.
     */
    suspend fun <T> safeObjectApiCall(call: suspend () -> Response<T>): ResultCallback<out Any> {
        return try {
            val response = call.invoke()
            if (response.isSuccessful) {
                val resultData = response.body()
                Timber.e("API RESPONSE $resultData")
                if (resultData != null) {
                    ResultCallback.Success(resultData)
                } else {
                    return if (response.code() in 200..299) {
                        ResultCallback.SuccessBase(BaseModel())
                    } else {
                        ResultCallback.Error(
                            ResponseError(
                                response.code(),
                                "Data is not valid"
                            )
                        )
                    }
                }
            } else {
                val statusCode = response.code()
                // The error body text becomes the message, with a fixed fallback when there is no
                // error body.
                val message = response.errorBody()?.string() ?: "Something goes wrong"
                val error = ResponseError(statusCode, message)
                ResultCallback.Error(error)
            }
        } catch (e: Exception) {
            // A failed host lookup is reported as 404 "No internet"; any other exception is also
            // coded 404 and keeps its own message when it has one.
            if (e is UnknownHostException) {
                ResultCallback.Error(ResponseError(404, "No internet"))
            } else {
                ResultCallback.Error(
                    ResponseError(
                        404,
                        e.message ?: "Internet error runs"
                    )
                )
            }
        }
    }

    suspend fun <T, X : Any> safeComprehensionApiCall(
        call: suspend () -> Response<T>,
        type: Class<X>
    ): ResultCallback<out X> {
        try {
            val response = call.invoke()
            if (response.isSuccessful) {
                // The body is converted to text with toString before sorting, so parsing works
                // only when that text is the JSON itself.
                val resultData = sendAndReadJSONComprehension(response.body().toString())
                if (resultData is BaseModel) {
                    return ResultCallback.SuccessBase(resultData)
                } else {
                    val gson = GsonBuilder().create()
                    // The string passes through JSONObject, which throws on text that is not a
                    // JSON object, and the whole object is mapped onto type; such failures land in
                    // the catch below as 404 errors.
                    val jObjError = JSONObject(resultData as String).toString()
                    val responseRes = gson.fromJson(jObjError, type)
                    return ResultCallback.Success(responseRes)
                }
            } else {
                val statusCode = response.code()
                val message = response.errorBody()?.string() ?: "Something goes wrong"
                val error = ResponseError(statusCode, message)
                return ResultCallback.Error(error)
            }
        } catch (e: Exception) {
            return ResultCallback.Error(
                ResponseError(
                    404,
                    e.message ?: "Internet error runs"
                )
            )
        }
    }

    suspend fun <T, X : Any> safeApiCall(
        call: suspend () -> Response<T>,
        type: Class<X>,
        isLogin: Boolean = false,
        withoutData: Boolean = false
    ): ResultCallback<out X> {
        try {
            val response = call.invoke()
            if (response.isSuccessful) {
                // Sorting here uses sendAndReadJSON from BaseRepository rather than the
                // Comprehension variant above.
                val resultData = sendAndReadJSON(response.body().toString())
                if (resultData is BaseModel) {
                    Timber.e("API RESPONSE $resultData")
                    return ResultCallback.SuccessBase(resultData)
                } else {
                    // By default only the nested "data" object is mapped onto type; withoutData
                    // maps the whole top-level object instead.
                    val responseRes = if (!withoutData) {
                        val gson = GsonBuilder().create()
                        val jObjError = JSONObject(resultData as String).getJSONObject("data").toString()
                        gson.fromJson(jObjError, type)
                    } else {
                        val gson = GsonBuilder().create()
                        val jObjError = JSONObject(resultData as String).toString()
                        gson.fromJson(jObjError, type)
                    }
                    if (isLogin) {
                        // Store the logged-in user in the local database
                        CoroutineScope(Dispatchers.IO).launch {
                            val daoStatus = UserRepository.readabilityDatabase!!.userDao.setUser(responseRes as User)
                            Timber.d("DB Insertion : $daoStatus")
                        }
                    }
                    Timber.e("API RESPONSE $resultData")
                    return ResultCallback.Success(responseRes)
                }
            } else {
                val statusCode = response.code()
                val message = response.errorBody()?.string() ?: "Something goes wrong"
                val error = ResponseError(statusCode, message)
                return ResultCallback.Error(error)
            }
        } catch (e: Exception) {
            return ResultCallback.Error(
                ResponseError(
                    404,
                    e.message ?: "Internet error runs"
                )
            )
        }
    }
}
