/*
 * Unregisters the device's push token and reports the outcome through LiveData the settings screen
 * observes. A success payload is posted on unregisterData, and a failure on errorMessage. An auth
 * error goes to the inherited authErrorResponse, which the settings screen does not observe.
 */
package com.garreno.readability.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.customerrepo.CustomerTrackRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import kotlinx.coroutines.launch

class SettingsViewModel : BaseViewModel() {

    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData<ResponseError>()
    }
    val unregisterData: MutableLiveData<Any> by lazy {
        MutableLiveData<Any>()
    }

    fun unregisterDeviceToken(token: String) {
        // An empty token posts code 20 without any network call; the settings screen still treats
        // this as a reason to sign out.
        if (token.isEmpty()) {
            errorMessage.postValue(ResponseError(20, "Empty token"))
            return
        }
        // postValue lets the result be delivered from whatever thread the repository call finishes
        // on; the job is cancelled with viewModelScope.
        viewModelScope.launch {
            when (val result = CustomerTrackRepository.unregisterUser(token)) {
                is ResultCallback.Success -> {
                    unregisterData.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    unregisterData.postValue(result.data)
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
}
