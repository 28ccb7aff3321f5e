/*
 * Wraps Retrofit requests to one API service and turns each outcome into a ResultCallback:
 * Success, SuccessBase, AuthError or Error. The singleton builds apiService once in its init
 * block. Callers build a request lambda from apiService and hand it to one of the wrappers. Every
 * wrapper follows the same path: optionally show progress on a button or view, run the call, map
 * 401 to AuthError, map a successful body to a model, map other codes to Error with the error
 * body, and map any exception to Error with code 404. The UI indicator is reset on every one of
 * those paths, and login variants also write the returned user to the local database on an IO
 * coroutine.
 */
package com.garreno.readability.infra.refactoredrepo

import android.graphics.Color
import android.view.View
import androidx.core.view.isVisible
import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.infra.api.ApiServiceRef
import com.garreno.readability.infra.api.SelfSigningClientBuilder
import com.garreno.readability.infra.repository.BaseRepository
import com.garreno.readability.infra.repository.UserRepository
import com.garreno.readability.login.model.SocialLoginUser
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.github.razir.progressbutton.ProgressButtonUtils
import com.github.razir.progressbutton.ProgressParams
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

object ApiHelper : BaseRepository() {

    /**
     * Assigned in init, so it is set before any caller can reach it through ApiHelper.
     */
    lateinit var apiService: ApiServiceRef

    init {
        makeService()
    }

    private fun makeService() {
        // Retrofit requires the base URL to end with a slash, and endpoint paths in ApiServiceRef
        // resolve relative to it; the Gson converter turns bodies into the declared return types.
        val retrofit = Retrofit.Builder()
            .client(SelfSigningClientBuilder.createClient())
            .baseUrl("https://api.lexihost.example/homeselfe.svc/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        apiService = retrofit.create(ApiServiceRef::class.java)
    }


    /**
     * T is the raw body type and X the model class to produce. The body text goes through
     * sendAndReadJSON. If that yields a BaseModel it is returned as SuccessBase; otherwise it is
     * treated as JSON text. With withoutData the whole object becomes X; without it only the
     * "data" field does, so {"data":{"id":1}} parses {"id":1} into X.
     */
    suspend fun <T, X : Any> safeApiCall(
        call: suspend () -> Response<T>,
        type: Class<X>,
        isLogin: Boolean = false,
        withoutData: Boolean = false,
        button: ClickAnimatedButton? = null
    ): ResultCallback<X> {
        // Captured before showProgressOnButton replaces the label, so the hide call can restore
        // it. With a null button this is the string "null", but the hide call then returns early
        // and never uses it.
        val text = button?.text.toString()
        showProgressOnButton(button)
        try {
            val response = call()
            // Checked before isSuccessful so that 401 gets its own AuthError, carrying the HTTP
            // status message rather than the error body.
            if (response.code() == 401) {
                hideProgressOnButton(button, text)
                return ResultCallback.AuthError(
                    ResponseError(
                        response.code(),
                        response.message()
                    )
                )
            }
            if (response.isSuccessful) {
                // The body is converted with toString, so the cast and JSONObject parsing below
                // only work when that text is JSON; otherwise they throw and the catch returns
                // Error 404.
                val dataJsonObject = sendAndReadJSON(response.body().toString())
                if (dataJsonObject is BaseModel) {
                    Timber.e("API RESPONSE $dataJsonObject")
                    hideProgressOnButton(button, text)
                    return ResultCallback.SuccessBase(dataJsonObject)
                }
                // getJSONObject throws when "data" is missing or not an object, which ends in the
                // catch as Error 404.
                val model: X = if (withoutData) {
                    GsonBuilder().create().fromJson(
                        JSONObject(dataJsonObject as String).toString(),
                        type
                    )
                } else GsonBuilder().create().fromJson(
                    JSONObject(dataJsonObject as String).getJSONObject("data").toString(),
                    type
                )

                // Fire-and-forget insert on a new scope not tied to the caller: Success is
                // returned before the write finishes. The cast means isLogin is only meant to be
                // used with X being User.
                if (isLogin) {
                    CoroutineScope(IO).launch {
                        Timber.d(
                            "DB Insertion : ${UserRepository.readabilityDatabase!!.userDao.setUser(model as User)}"
                        )
                    }
                }
                Timber.e("API RESPONSE $dataJsonObject")
                hideProgressOnButton(button, text)
                return ResultCallback.Success(model)
            } else {
                hideProgressOnButton(button, text)
                // errorBody can be null, in which case the fixed message is used; string()
                // consumes the error body, so it can be read only once.
                val error = response.errorBody()?.string() ?: "Something goes wrong"
                return ResultCallback.Error(ResponseError(response.code(), error))
            }
        } catch (e: Exception) {
            // Any exception lands here, whether from network, JSON parsing or a cast. The button
            // is re-enabled so the UI is never left stuck in progress.
            hideProgressOnButton(button, text)
            return ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
        }
    }

    /**
     * Returns the Retrofit body unchanged. A successful response with a null body fails the !! and
     * is reported as Error 404 by the catch.
     */
    suspend fun <T : Any> safeApiCall(
        call: suspend () -> Response<T>,
    ): ResultCallback<T> {
        try {
            val response = call()
            if (response.code() == 401) {
                return ResultCallback.AuthError(
                    ResponseError(
                        response.code(),
                        response.message()
                    )
                )
            }
            return if (response.isSuccessful) {

                ResultCallback.Success(response.body()!!)
            } else {
                val error = response.errorBody()?.string() ?: "Something goes wrong"
                ResultCallback.Error(ResponseError(response.code(), error))
            }
        } catch (e: Exception) {
            return ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
        }
    }

    /**
     * Has no separate 401 branch, so an unauthorized response comes back as a plain Error. Unlike
     * safeApiCall, the model is parsed from the whole JSON object, never from a "data" field.
     */
    suspend fun <T, X : Any> safeComprehensionApiCall(
        call: suspend () -> Response<T>,
        type: Class<X>
    ): ResultCallback<X> {
        try {
            val response = call()
            return if (response.isSuccessful) {
                val dataJsonObject = sendAndReadJSONComprehension(response.body().toString())
                if (dataJsonObject is BaseModel) {
                    return ResultCallback.SuccessBase(dataJsonObject)
                }
                val model: X = GsonBuilder().create().fromJson(
                    JSONObject(dataJsonObject as String).toString(),
                    type
                )
                ResultCallback.Success(model)
            } else {
                val error = response.errorBody()?.string() ?: "Something goes wrong"
                ResultCallback.Error(ResponseError(response.code(), error))
            }
        } catch (e: Exception) {
            return ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
        }
    }

    /**
     * The body is returned as Any, so the caller casts it. A successful response with a null body
     * gives Error with the real HTTP code and "Data is not valid". The database write happens only
     * when isLogin is set and the body is a SocialLoginUser with non-null data.
     */
    suspend fun <T> safeObjectApiCall(
        call: suspend () -> Response<T>,
        isLogin: Boolean = false
    ): ResultCallback<Any> {
        try {
            val response = call()
            if (response.code() == 401) {
                return ResultCallback.AuthError(
                    ResponseError(
                        response.code(),
                        response.message()
                    )
                )
            }
            return if (response.isSuccessful) {
                val model = response.body()
                Timber.e("API RESPONSE $model")
                if (model != null) {
                    if (isLogin && model is SocialLoginUser && model.data != null) {
                        CoroutineScope(IO).launch {
                            Timber.d(
                                "DB Insertion : ${UserRepository.readabilityDatabase!!.userDao.setUser(model.data)}"
                            )
                        }
                    }
                    ResultCallback.Success(model)
                } else {
                    ResultCallback.Error(ResponseError(response.code(), "Data is not valid"))
                }
            } else {
                val error = response.errorBody()?.string() ?: "Something goes wrong"
                ResultCallback.Error(ResponseError(response.code(), error))
            }
        } catch (e: Exception) {
            return ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
        }
    }

    // Returns the parsed BaseModel when it reports an error status or has no data, otherwise the raw response
    fun sendAndReadJSONComprehension(response: String): Any {
        // Gson leaves fields absent from the JSON as null, so a missing statusCode fails the !!
        // here; inside safeComprehensionApiCall that becomes Error 404.
        val gson = GsonBuilder().create().fromJson(response, BaseModel::class.java)
        // For example, statusCode -2 returns the BaseModel, while -1 or 0 with data present
        // returns the original string for the caller to parse.
        return if (gson.statusCode!! < -1 || gson.data == null) gson else response
    }

    /**
     * Shows loadingView before the request and hides it on every exit path. Because it touches a
     * View, it must be called from a coroutine running on the main thread.
     */
    suspend fun <T> makeApiCallWithLoading(
        call: suspend () -> Response<T>,
        loadingView: View? = null,
        isLogin: Boolean = false
    ): ResultCallback<Any> {
        try {
            // Set inside the try, so a throw from call() still reaches the catch that hides the
            // view.
            loadingView?.visibility = View.VISIBLE
            val response = call()
            if (response.code() == 401) {
                loadingView?.isVisible = false
                return ResultCallback.AuthError(
                    ResponseError(
                        response.code(),
                        response.message()
                    )
                )
            }
            return if (response.isSuccessful) {
                val model = response.body()
                Timber.e("API RESPONSE $model")
                if (model != null) {
                    if (isLogin && model is SocialLoginUser && model.data != null) {
                        CoroutineScope(IO).launch {
                            Timber.d(
                                "DB Insertion : ${
                                    UserRepository.readabilityDatabase!!.userDao.setUser(model.data)
                                }"
                            )
                        }
                    }
                    loadingView?.isVisible = false
                    ResultCallback.Success(model)
                } else {
                    loadingView?.isVisible = false
                    ResultCallback.Error(ResponseError(response.code(), "Data is not valid"))
                }
            } else {
                loadingView?.isVisible = false
                val error = response.errorBody()?.string() ?: "Something goes wrong"
                ResultCallback.Error(ResponseError(response.code(), error))
            }
        } catch (e: Exception) {
            loadingView?.isVisible = false
            return ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
        }
    }

    /**
     * Same flow as the button overload of safeObjectApiCall: the button shows progress and is
     * disabled during the call, then is restored on every path.
     */
    suspend fun <T> makeApiCallWithButtonLoading(
        call: suspend () -> Response<T>,
        button: ClickAnimatedButton? = null,
        isLogin: Boolean = false
    ): ResultCallback<Any> {
        val text = button?.text.toString()
        // Called before the try, so the catch, which calls hideProgressOnButton, only runs once
        // progress has already been shown.
        showProgressOnButton(button)
        try {
            val response = call()
            if (response.code() == 401) {
                hideProgressOnButton(button, text)
                return ResultCallback.AuthError(
                    ResponseError(
                        response.code(),
                        response.message()
                    )
                )
            }
            return if (response.isSuccessful) {
                val model = response.body()
                Timber.e("API RESPONSE $model")
                if (model != null) {
                    if (isLogin && model is SocialLoginUser && model.data != null) {
                        CoroutineScope(IO).launch {
                            Timber.d(
                                "DB Insertion : ${
                                    UserRepository.readabilityDatabase!!.userDao.setUser(model.data)
                                }"
                            )
                        }
                    }
                    hideProgressOnButton(button, text)
                    ResultCallback.Success(model)
                } else {
                    hideProgressOnButton(button, text)
                    ResultCallback.Error(ResponseError(response.code(), "Data is not valid"))
                }
            } else {
                hideProgressOnButton(button, text)
                val error = response.errorBody()?.string() ?: "Something goes wrong"
                ResultCallback.Error(ResponseError(response.code(), error))
            }
        } catch (e: Exception) {
            hideProgressOnButton(button, text)
            return ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
        }
    }


    /**
     * Button-driven variant of safeObjectApiCall. Each return path calls hideProgressOnButton
     * before returning, so the button is enabled again whatever the outcome.
     */
    suspend fun <T> safeObjectApiCall(
        call: suspend () -> Response<T>,
        button: ClickAnimatedButton? = null,
        isLogin: Boolean = false
    ): ResultCallback<Any> {
        val text = button?.text.toString()
        showProgressOnButton(button)
        try {
            val response = call()
            if (response.code() == 401) {
                hideProgressOnButton(button, text)
                return ResultCallback.AuthError(
                    ResponseError(
                        response.code(),
                        response.message()
                    )
                )
            }
            return if (response.isSuccessful) {
                val model = response.body()
                Timber.e("API RESPONSE $model")
                if (model != null) {
                    if (isLogin && model is SocialLoginUser && model.data != null) {
                        CoroutineScope(IO).launch {
                            Timber.d(
                                "DB Insertion : ${
                                    UserRepository.readabilityDatabase!!.userDao.setUser(model.data)
                                }"
                            )
                        }
                    }
                    hideProgressOnButton(button, text)
                    ResultCallback.Success(model)
                } else {
                    hideProgressOnButton(button, text)
                    ResultCallback.Error(ResponseError(response.code(), "Data is not valid"))
                }
            } else {
                hideProgressOnButton(button, text)
                val error = response.errorBody()?.string() ?: "Something goes wrong"
                ResultCallback.Error(ResponseError(response.code(), error))
            }
        } catch (e: Exception) {
            hideProgressOnButton(button, text)
            return ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
        }
    }

    /**
     * Does nothing for a null button. Otherwise it replaces the label with a white progress
     * indicator and disables the button, so it ignores taps until hideProgressOnButton runs.
     */
    fun showProgressOnButton(button: ClickAnimatedButton?) {
        if (button == null) return
        val params = ProgressParams()
        params.progressColor = Color.WHITE
        params.gravity = 2

        ProgressButtonUtils.showProgress(button, params)
        button.isEnabled = false
    }

    /**
     * Must follow showProgressOnButton on the same button. It re-enables the button and puts back
     * the label text saved before the call.
     */
    fun hideProgressOnButton(button: ClickAnimatedButton?, text: String) {
        if (button == null) return
        button.isEnabled = true
        ProgressButtonUtils.hideProgress(button, text)
    }
}
