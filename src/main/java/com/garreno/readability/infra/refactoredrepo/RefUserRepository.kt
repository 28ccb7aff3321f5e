/*
 * Singleton repository that turns user and account requests into ApiHelper calls, each returning a
 * ResultCallback<Any>. Every method wraps an apiService call in a lambda and hands it to one of
 * three ApiHelper wrappers, passing on the optional button where it takes one. Login and sign-up
 * share one private path that picks the endpoint by a flag.
 */
package com.garreno.readability.infra.refactoredrepo

import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.infra.repository.BaseRepository
import com.garreno.readability.settings.resetpassword.PostProfileModel
import com.garreno.readability.ui.customviews.ClickAnimatedButton

object RefUserRepository : BaseRepository() {

    suspend fun login(requestMap: HashMap<String, Any>, button: ClickAnimatedButton?): ResultCallback<Any> {
         return loginSignUpRequest(true, requestMap, button)
    }

    suspend fun signUp(requestMap: HashMap<String, Any>, button: ClickAnimatedButton?): ResultCallback<Any> {
         return loginSignUpRequest(false, requestMap, button)
    }

    /**
     * isLogin only chooses which endpoint the lambda calls; both paths pass isLogin = true and
     * User as the expected type to safeApiCall.
     */
    private suspend fun loginSignUpRequest(
        isLogin: Boolean,
        requestMap: HashMap<String, Any>, button: ClickAnimatedButton?
    ): ResultCallback<Any> {
        return ApiHelper.safeApiCall(call = {
            if (isLogin) ApiHelper.apiService.login(requestMap) else
                ApiHelper.apiService.signUp(requestMap)
        }, User::class.java, isLogin = true, button = button)
    }

    suspend fun socialLogin(requestMap: HashMap<String, Any>): ResultCallback<Any> {
        // Saves the signed-in user like the e-mail login; takes no button.
        return ApiHelper.safeObjectApiCall(isLogin = true, call = {
            ApiHelper.apiService.loginWithSocial(requestMap)
        })
    }

    suspend fun forgotPassword(
        requestMap: HashMap<String, Any>, button: ClickAnimatedButton?
    ): ResultCallback<Any> {
        // The response body is expected as a String rather than a user object.
        return ApiHelper.safeApiCall(call = {
            ApiHelper.apiService.forgotPassword(requestMap)
        }, String::class.java, button = button)
    }

    suspend fun postProfile(
        postProfileModel: PostProfileModel, button: ClickAnimatedButton? = null
    ): ResultCallback<Any> {
        // Uses the button-loading wrapper instead of safeApiCall, with no expected type; button
        // defaults to null.
        return ApiHelper.makeApiCallWithButtonLoading(button = button, call = {
            ApiHelper.apiService.postProfileChanges(postProfileModel)
        })
    }

    suspend fun getUserProfile(userId: Long, button: ClickAnimatedButton? = null): ResultCallback<Any> {
        // userId.toInt() narrows the Long, so ids above Int.MAX_VALUE wrap, e.g. 2147483648
        // becomes -2147483648.
        return ApiHelper.safeObjectApiCall(call = {
            ApiHelper.apiService.getUser(userId.toInt())
        }, button)
    }
    suspend fun getUserChildLoginProfile(userId: Long,childId: Long, button: ClickAnimatedButton? = null): ResultCallback<Any> {
        // Only userId is narrowed to Int; childId goes through as a Long.
        return ApiHelper.safeObjectApiCall(call = {
            ApiHelper.apiService.getUserChildLogin(userId.toInt(),childId)
        }, button)
    }

    suspend fun getRecordStatus(userId: Long): ResultCallback<Any> {
        return ApiHelper.safeObjectApiCall(call = { ApiHelper.apiService.getRecordStatus(userId)})
    }

    suspend fun deleteAccount(userId: Long,reason:String,description:String):ResultCallback<Any> {
        // The reason and description are sent together as a DeleteBody alongside the user id.
        return ApiHelper.safeObjectApiCall(call = { ApiHelper.apiService.deleteAccount(userId,DeleteBody(reason,description)) })
    }
}
