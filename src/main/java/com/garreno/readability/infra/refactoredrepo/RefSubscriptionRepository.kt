/*
 * Turns subscription and payment requests into calls on ApiHelper.apiService, each wrapped in an
 * ApiHelper helper that returns a ResultCallback<Any>. Methods that take a HashMap read fixed keys
 * with unchecked casts, so callers must put a Long under "pid" plus whatever other typed value
 * each call reads. Every method except getSubscriptionOffer first assigns a new Job to the job
 * field inherited from BaseRepository, so that field holds the Job from the latest such call.
 */
package com.garreno.readability.infra.refactoredrepo

import android.view.View
import com.garreno.readability.infra.repository.BaseRepository
import com.garreno.readability.subscription.model.SaveTransactionRequestModel
import com.garreno.readability.subscription.model.SaveTransactionResponseModel
import com.garreno.readability.subscription.model.UserOfferModel
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import java.util.HashMap
import kotlinx.coroutines.Job

object RefSubscriptionRepository : BaseRepository() {

    suspend fun getSubscriptionOffer(requestMap: HashMap<String, Any>): ResultCallback<Any> {
        // When "cc" is missing, the country falls back to "US". The String cast runs after that
        // fallback, so a present value of another type throws.
        val countryCode = requestMap["cc"]
        // Unlike the other calls, this one never sets a new job first.
        return ApiHelper.safeObjectApiCall(call = { ApiHelper.apiService.getSubscriptionOffer(requestMap["pid"] as Long, 0L, (countryCode ?: "US") as String) })
    }

    suspend fun saveTransaction(requestMap: HashMap<String, Any>): ResultCallback<Any> {
        // Both "pid" and "saveRequestModel" must be present with these exact types, or the casts
        // inside the lambda throw when the helper runs it.
        job = Job()
        // Uses safeApiCall with an explicit response type, as cancelSubscription does, rather than
        // safeObjectApiCall.
        return ApiHelper.safeApiCall(call = {
            ApiHelper.apiService.saveTransaction(
                requestMap["pid"] as Long,
                requestMap["saveRequestModel"] as SaveTransactionRequestModel
            )
        }, type = SaveTransactionResponseModel::class.java)
    }

    suspend fun getSubscriptionStatus(requestMap: HashMap<String, Any>): ResultCallback<Any> {
        job = Job()
        return ApiHelper.safeObjectApiCall(call = {
            ApiHelper.apiService.getSubscriptionStatus(
                requestMap["pid"] as Long
            )
        })
    }

    suspend fun getPaymentStatus(requestMap: HashMap<String, Any>): ResultCallback<Any> {
        job = Job()
        return ApiHelper.safeObjectApiCall(call = {
            ApiHelper.apiService.getPaymentStatus(
                requestMap["pid"] as Long
            )
        })
    }

    suspend fun cancelSubscription(requestMap: HashMap<String, Any>): ResultCallback<Any> {
        job = Job()
        // The subscription to cancel is read as a String from "subscriptionId".
        return ApiHelper.safeApiCall(call = {
            ApiHelper.apiService.cancelSubscription(
                requestMap["pid"] as Long,
                requestMap["subscriptionId"] as String
            )
        }, type = String::class.java)
    }

    /**
     * Takes the user id directly rather than from a request map.
     */
    suspend fun getCancelOffer(userId: Long, cancel_button: ClickAnimatedButton): ResultCallback<Any> {
        job = Job()
        // The cancel button shows the progress of this call.
        return ApiHelper.safeObjectApiCall(call = { ApiHelper.apiService.getCancelRebuttalInfo(userId) }, button = cancel_button)
    }

    suspend fun acceptOffer(userId: Long, userOfferModel: UserOfferModel): ResultCallback<Any> {
        job = Job()
        return ApiHelper.safeObjectApiCall(call = { ApiHelper.apiService.acceptWebOffer(userId, userOfferModel) })
    }

    suspend fun extendTrialDays(userId: Long, loadingView: View): ResultCallback<Any> {
        job = Job()
        // Goes through makeApiCallWithLoading with loadingView, not through the safe-call helpers
        // used elsewhere.
        return ApiHelper.makeApiCallWithLoading(call = { ApiHelper.apiService.extendFreeTrial(userId) }, loadingView)
    }

    suspend fun restore(userId: Long): ResultCallback<Any> {
        job = Job()
        return ApiHelper.safeObjectApiCall(call = { ApiHelper.apiService.restore(userId) })
    }

}
