/*
 * Drives the subscription-cancel screen by calling repository suspend functions on viewModelScope
 * and publishing each outcome to a LiveData that the screen observes. Every request follows the
 * same pattern: Success and SuccessBase both post their data to one result LiveData, Error posts
 * to a request-specific error LiveData, and AuthError goes to the shared authErrorResponse from
 * BaseViewModel. setUserMap needs a map holding a Long under "userId". It drives the switchMap
 * behind user and also starts the profile fetch. Results arrive through postValue, so posts made
 * in quick succession may be merged and an observer sees only the last.
 */
package com.garreno.readability.subscription.cancelsubscription

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.refactoredrepo.RefSubscriptionRepository
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.repository.UserRepository
import com.garreno.readability.subscription.model.UserOfferModel
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import kotlinx.coroutines.launch

class CancelViewModel :BaseViewModel(){
    /**
     * Created on first access and typed as Any, so observers must cast whatever the cancel call
     * returns.
     */
    val cancelResponse by lazy { MutableLiveData<Any>() }
    private val _user = MutableLiveData<HashMap<String,Any>>()
    /**
     * Re-queries UserRepository each time _user receives a new map, but only while user has an
     * active observer. A map without a Long under userId makes the cast throw.
     */
    val user: LiveData<User> = _user.switchMap { map -> UserRepository.getUserData(map["userId"] as Long) }
    val cancelOffer by lazy { MutableLiveData<Any>() }
    val userProfile by lazy { MutableLiveData<Any>() }
    val acceptOffer by lazy { MutableLiveData<Any>() }
    val acceptOfferError by lazy { MutableLiveData<ResponseError>() }
    /**
     * Only cancelSubscription posts here; the offer requests have their own error LiveData, and
     * profile errors are dropped.
     */
    val errorMessage by lazy { MutableLiveData<ResponseError>() }
    val cancelError by lazy { MutableLiveData<ResponseError>() }


    fun cancelSubscription(requestMap: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val result = RefSubscriptionRepository.cancelSubscription(requestMap)) {
                is ResultCallback.Success -> {
                    cancelResponse.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    cancelResponse.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(result.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(result.error)
                }
            }
        }
    }

    fun setUserMap(map: HashMap<String, Any>) {
        // Assigned with value rather than postValue, so this must run on the main thread; the
        // assignment is what triggers the switchMap behind user.
        _user.value = map
        getUserProfile(map["userId"] as Long)
    }

    private fun getUserProfile(userId: Long) {
        viewModelScope.launch {
            when (val result = RefUserRepository.getUserProfile(userId)) {
                is ResultCallback.Success -> {
                    userProfile.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    userProfile.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    // profile load errors are ignored
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(result.error)
                }
            }
        }
    }

    fun getCancelOffer(userId: Long,cancel_button: ClickAnimatedButton) {
        viewModelScope.launch {
            // The button itself is handed to the repository together with the user id.
            when (val result = RefSubscriptionRepository.getCancelOffer(userId,cancel_button)) {
                is ResultCallback.Success -> {
                    cancelOffer.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    cancelOffer.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    cancelError.postValue(result.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(result.error)
                }
            }
        }
    }
    /**
     * Shares authErrorResponse with the other requests, so an auth failure here cannot be told
     * apart from one in cancelSubscription.
     */
    fun acceptOffer(userId: Long,userOfferModel: UserOfferModel) {
        viewModelScope.launch {
            when (val result = RefSubscriptionRepository.acceptOffer(userId,userOfferModel)) {
                is ResultCallback.Success -> {
                    acceptOffer.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    acceptOffer.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    acceptOfferError.postValue(result.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(result.error)
                }
            }
        }
    }
}
