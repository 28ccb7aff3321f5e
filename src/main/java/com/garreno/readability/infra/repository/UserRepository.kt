/*
 * Serves login, sign-up, password reset and user lookups as LiveData objects that start their work
 * only when they first become active. Each public method stores a new Job in the inherited job
 * field and returns an anonymous LiveData. Its onActive launches an IO coroutine bound to that
 * job, which gets a result from sendAndReadJSON or the user DAO, then sets value on Main and
 * completes the job. onActive reads the shared job field when it runs, not when its LiveData was
 * built.
 */
package com.garreno.readability.infra.repository

import androidx.lifecycle.LiveData
import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.core.data.models.responsemodels.UserResponseModel
import com.garreno.readability.infra.api.RetrofitBuilder
import com.garreno.readability.infra.apiservices.apihelperinitiator.APIHelperInitiator
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

object UserRepository : BaseRepository() {

    fun login(requestMap: HashMap<String, Any>): LiveData<Any> {
        return loginSignUpRequest(true, requestMap)
    }

    fun signUp(requestMap: HashMap<String, Any>): LiveData<Any> {
        return loginSignUpRequest(false, requestMap)
    }

    /**
     * isLogin only selects the login or signUp endpoint; both responses are then handled the same
     * way.
     */
    private fun loginSignUpRequest(isLogin: Boolean, requestMap: HashMap<String, Any>): LiveData<Any> {
        job = Job()
        return object : LiveData<Any>() {
            override fun onActive() {
                super.onActive()
                job?.also { jobSafeValue ->
                    CoroutineScope(IO + jobSafeValue).launch {
                        val call = if (!isLogin) (RetrofitBuilder.apiService.signUp(requestMap)) else (RetrofitBuilder.apiService.login(requestMap))
                        val response = sendAndReadJSON(call)
                        // A BaseModel result is emitted as is. Any other result must be a String
                        // holding a JSON object with a "data" object, or the cast or JSONObject
                        // calls throw.
                        if (response is BaseModel) {
                            withContext(Main) {
                                value = response
                                // Completing the job after value is set marks this one request as
                                // finished.
                                jobSafeValue.complete()
                            }
                        } else {
                            val user: User = GsonBuilder().create()
                                    .fromJson(JSONObject(response as String).getJSONObject("data").toString(), User::class.java)
                            // readabilityDatabase must be set before this runs, or the !! throws.
                            // The result of setUser is only logged, and the parsed user is emitted
                            // whether or not the insert did anything.
                            Timber.d("DB Insertion : ${readabilityDatabase!!.userDao.setUser(user)}")
                            withContext(Main) {
                                value = user
                                jobSafeValue.complete()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The result of sendAndReadJSON is emitted without checking its type, so observers must tell
     * success from error themselves.
     */
    fun forgotPassword(requestMap: HashMap<String, Any>): LiveData<Any> {
        job = Job()
        return object : LiveData<Any>() {
            override fun onActive() {
                super.onActive()
                job?.also { jobSafeValue ->
                    CoroutineScope(IO + jobSafeValue).launch {
                        val call = RetrofitBuilder.apiService.forgotPassword(requestMap)
                        val response = sendAndReadJSON(call)
                        withContext(Main) {
                            value = response
                            jobSafeValue.complete()
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads only the local database through userDao and makes no network call.
     */
    fun getUserData(userId: Long): LiveData<User> {
        job = Job()
        return object : LiveData<User>() {
            override fun onActive() {
                super.onActive()
                job?.also { jobSafeValue ->
                    CoroutineScope(IO + jobSafeValue).launch {
                        val dbUser = readabilityDatabase!!.userDao.getUser(userId)
                        withContext(Main) {
                            value = dbUser
                            jobSafeValue.complete()
                        }
                    }
                }
            }
        }
    }

    fun getUserWeb(userId: Long): LiveData<User> {
        job = Job()
        return object : LiveData<User>() {
            override fun onActive() {
                super.onActive()
                job?.also { jobSafeValue ->
                    CoroutineScope(IO + jobSafeValue).launch {
                        APIHelperInitiator.getUser(0, object : RestApiCallback<UserResponseModel> {
                            override fun onFailure(t: Throwable) {
                            }

                            override fun onResponse(response: UserResponseModel) {
                            }
                        }, userId)
                        // toInt keeps only the low 32 bits of userId, so an id above
                        // Int.MAX_VALUE, such as 2147483648, becomes a negative number.
                        val call = RetrofitBuilder.apiService.getUser(userId.toInt())
                        val response = sendAndReadJSON(call)
                        // Only a User result is emitted; any other result sets value to null.
                        if (response is User) {
                            withContext(Main) {
                                value = response
                                jobSafeValue.complete()
                            }
                        } else {
                            withContext(Main) {
                                value = null
                                jobSafeValue.complete()
                            }
                        }
                    }
                }
            }
        }
    }
}
