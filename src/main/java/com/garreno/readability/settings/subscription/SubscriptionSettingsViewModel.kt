/*
 * Fetches subscription and payment status and saves transactions, publishing each repository
 * result through LiveData. Each request runs in its own coroutine in viewModelScope, so it is
 * cancelled when the ViewModel is cleared. Results are routed by ResultCallback variant: Success
 * and SuccessBase data go to that request's own LiveData, Error exceptions go to the shared
 * errorMessage, and AuthError goes to the inherited authErrorResponse.
 */
package com.garreno.readability.settings.subscription

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.refactoredrepo.RefSubscriptionRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import kotlinx.coroutines.launch

class SubscriptionSettingsViewModel : BaseViewModel() {

    /**
     * Typed Any because both Success and SuccessBase data are posted here, so observers must cast
     * to the payload they expect.
     */
    val subscriptionStatus: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }
    val paymentStatus: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }
    /**
     * Shared by all three requests, so an observer cannot tell which call failed. With postValue,
     * if two errors are posted before the main thread runs, only the latter is delivered.
     */
    val errorMessage: MutableLiveData<ResponseError> by lazy { MutableLiveData<ResponseError>() }

    val saveSubscriptionResponse: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }

    /**
     * Also starts getRealtimePaymentStatus with the same map, so subscriptionStatus and
     * paymentStatus update in whichever order their requests finish.
     */
    fun getSubscriptionStatus(requestMap: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val result = RefSubscriptionRepository.getSubscriptionStatus(requestMap)) {
                is ResultCallback.Success -> {
                    subscriptionStatus.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    subscriptionStatus.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(result.exception)
                }
                is ResultCallback.AuthError -> authErrorResponse.postValue(result.error)
            }
        }
        // Payment status is requested in parallel, without waiting for the subscription status
        getRealtimePaymentStatus(requestMap)
    }

    private fun getRealtimePaymentStatus(requestMap: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val result = RefSubscriptionRepository.getPaymentStatus(requestMap)) {
                is ResultCallback.Success -> {
                    paymentStatus.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    paymentStatus.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(result.exception)
                }
                is ResultCallback.AuthError -> authErrorResponse.postValue(result.error)
            }
        }
    }

    /**
     * Passes queryMap to saveTransaction as given. Its failures land in the same errorMessage used
     * by the status requests.
     */
    fun setSaveTransactionMap(queryMap: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val result = RefSubscriptionRepository.saveTransaction(queryMap)) {
                is ResultCallback.Success -> {
                    saveSubscriptionResponse.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    saveSubscriptionResponse.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(result.exception)
                }
                is ResultCallback.AuthError -> authErrorResponse.postValue(result.error)
            }
        }
    }
}
