/*
 * Wraps Retrofit calls to a chat service in a singleton and turns each HTTP response or thrown
 * exception into a ResultCallback. The service is built once, when the object is first
 * initialized. safeApiCall passes the body through sendAndReadJSON, then either returns a
 * BaseModel or parses JSON with Gson into the requested type, optionally saving a User in the
 * background. safeObjectApiCall returns the raw body unchanged.
 */
package com.garreno.readability.infra.refactoredrepo

import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.infra.api.SelfSigningClientBuilder
import com.garreno.readability.infra.api.SimpleApiService
import com.garreno.readability.infra.repository.BaseRepository
import com.garreno.readability.infra.repository.UserRepository
import com.garreno.readability.core.data.models.datamodels.User
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

object SimpleGptHelper : BaseRepository() {

    /**
     * Assigned by makeService during object initialization, so it is set before any caller can
     * reach it.
     */
    lateinit var apiService: SimpleApiService

    init {
        makeService()
    }

    private fun makeService() {
        val client = SelfSigningClientBuilder.createChatClient()

        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl("https://comprehension-service.example/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        apiService = retrofit.create(SimpleApiService::class.java)

    }

    /**
     * withoutData picks which part of the JSON is parsed into type: for a body {"data":{"id":1}},
     * false parses {"id":1}, while true parses the whole object.
     */
    suspend fun <T, X : Any> safeApiCall(
        call: suspend () -> Response<T>,
        type: Class<X>,
        isLogin: Boolean = false,
        withoutData: Boolean = false
    ): ResultCallback<X> {
        try {
            val response = call()
            if (response.isSuccessful) {
                val model = response.body()
                // The body is passed on as its toString() text, so what sendAndReadJSON receives
                // depends on the body type's string form.
                val data = sendAndReadJSON(model.toString())
                if (data is BaseModel) {
                    Timber.e(("API RESPONSE $data"))
                    return ResultCallback.SuccessBase(data)
                } else {
                    var model: X = if (withoutData) {
                        GsonBuilder().create().fromJson(
                            JSONObject(data as String).toString(),
                            type
                        )
                    } else {
                        GsonBuilder().create().fromJson(
                            JSONObject(data as String).getJSONObject("data").toString(),
                            type
                        )
                    }
                    if (isLogin) {
                        // Persist the logged-in user in the local database
                        CoroutineScope(Dispatchers.IO).launch {
                            val userDao = UserRepository.readabilityDatabase!!.userDao
                            Timber.d("DB Insertion : ${userDao.setUser(model as User)}")
                        }
                    }
                    Timber.e(("API RESPONSE $data"))
                    return ResultCallback.Success(model)
                }

            }
            // Reached only for non-success codes, carrying the error body text when one exists.
            return ResultCallback.Error(
                ResponseError(
                    response.code(),
                    response.errorBody()?.string() ?: "Something goes wrong"
                )
            )
        } catch (e: Exception) {

            // Every exception, including JSON parsing and cast failures, is reported with code
            // 404.
            return ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
        }
    }

    suspend fun <T> safeObjectApiCall(call: suspend () -> Response<T>): ResultCallback<Any> {
        return try {
            val response = call()
            if (response.isSuccessful) {
                val data = response.body()
                Timber.e("API RESPONSE $data")
                // A successful response with a null body still becomes an Error, keeping the
                // success status code.
                if (data != null) ResultCallback.Success(data)
                else
                    ResultCallback.Error(ResponseError(response.code(), "Data is not valid"))
            } else {
                ResultCallback.Error(
                    ResponseError(
                        response.code(),
                        response.errorBody()?.string() ?: "Something goes wrong"
                    )
                )
            }
        } catch (e: Exception) {
            ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
        }
    }


}
