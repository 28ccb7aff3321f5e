/*
 * Loads the subscription status and the user profile through repository calls, each run in a
 * viewModelScope coroutine, and exposes the results as LiveData for observers. Each call's result
 * type is mapped onto a LiveData: both success variants post their data, Error posts to
 * errorMessage, and an auth error from the subscription call goes to the inherited
 * authErrorResponse. Fetching the user also starts a separate, unordered fetch of the logging
 * config, which is written to preferences.
 */
package com.garreno.readability.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.RefComprehensionRepository
import com.garreno.readability.infra.refactoredrepo.RefSubscriptionRepository
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import kotlinx.coroutines.launch

class HomeContainerViewModel: BaseViewModel() {

    /**
     * Created on first access; observers receive the exception from any Error result of either
     * request.
     */
    val errorMessage by lazy { MutableLiveData<ResponseError>() }
    val subscriptionStatus by lazy { MutableLiveData<Any>() }
    val user by lazy { MutableLiveData<Any>() }

    fun getSubscriptionStatus(requestMap: HashMap<String, Any>){
        viewModelScope.launch {
            when (val result = RefSubscriptionRepository.getSubscriptionStatus(requestMap)){
                is ResultCallback.SuccessBase ->{
                    subscriptionStatus.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(result.exception)
                }
                is ResultCallback.Success ->{
                    subscriptionStatus.postValue(result.data)
                }
                is ResultCallback.AuthError ->{
                    authErrorResponse.postValue(result.error)
                }
            }
        }
    }

    fun getUser(userId: Long) {
        // This runs in its own coroutine, so the config fetch and the profile fetch proceed
        // independently and neither waits for the other.
        getReaderLogsConfig(userId)
        viewModelScope.launch {
            // Any result other than the three handled kinds, such as an auth error, is dropped
            // without posting anything.
            when (val result = RefUserRepository.getUserProfile(userId)) {
                is ResultCallback.SuccessBase -> {
                    user.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(result.exception)
                }
                is ResultCallback.Success -> {
                    user.postValue(result.data)
                }
                else -> {}
            }
        }
    }

    // Stores the reader logging config in preferences; failures are ignored.
    private fun getReaderLogsConfig(userId: Long) {
        viewModelScope.launch {
            when (val result = RefComprehensionRepository.getLoggingConfig(userId)) {
                is ResultCallback.SuccessBase -> {
                    PrefsConfig.setObject("logs_config", result.data)
                }
                is ResultCallback.Success -> {
                    PrefsConfig.setObject("logs_config", result.data)
                }
                else -> {}
            }
        }
    }

}
