/*
 * Fetches a subscription offer and saves a subscription transaction through
 * RefSubscriptionRepository, each in a coroutine on viewModelScope, and publishes the outcomes to
 * LiveData for observers. Both methods map results the same way: success data goes to a
 * per-request LiveData, errors go to the shared errorMessage, and auth errors go to the inherited
 * authErrorResponse. Any other result is ignored.
 */
package com.garreno.readability.subscription

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.refactoredrepo.RefSubscriptionRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import kotlinx.coroutines.launch

class SubscriptionViewModel : BaseViewModel() {
    val subscriptionOffer: MutableLiveData<Any> by lazy {
        MutableLiveData<Any>()
    }
    val saveSubscriptionResponse: MutableLiveData<Any> by lazy {
        MutableLiveData<Any>()
    }
    /**
     * Shared by both requests, so an observer cannot tell from this value alone which request
     * failed.
     */
    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData<ResponseError>()
    }


    /**
     * Each call launches an independent coroutine, which is cancelled when the ViewModel is
     * cleared; overlapping calls may post in either order.
     */
    fun setOfferRequestMap(queryMap: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val response =
                RefSubscriptionRepository.getSubscriptionOffer(
                    queryMap
                )) {
                is ResultCallback.Success<*> -> {
                    // Success and SuccessBase both post untyped data, so observers must cast it
                    // themselves.
                    subscriptionOffer.postValue(response.data)
                }
                is ResultCallback.SuccessBase -> {
                    subscriptionOffer.postValue(response.data)
                }
                is ResultCallback.Error -> {

                    errorMessage.postValue(response.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(response.error)


                }
                else -> {
                }
            }
        }


    }

    /**
     * Uses the same result mapping as setOfferRequestMap, but posts success data to
     * saveSubscriptionResponse.
     */
    fun setSaveTransactionMap(queryMap: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val response =
                RefSubscriptionRepository.saveTransaction(
                    queryMap
                )) {
                is ResultCallback.Success<*> -> {
                    saveSubscriptionResponse.postValue(response.data)
                }
                is ResultCallback.SuccessBase -> {
                    saveSubscriptionResponse.postValue(response.data)
                }
                is ResultCallback.Error -> {

                    errorMessage.postValue(response.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(response.error)


                }
                else -> {
                }
            }
        }


    }

}
