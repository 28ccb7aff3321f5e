/*
 * Base view model for the auth fragments: it exposes authErrorResponse for them to observe and
 * unregisters a push token on its own coroutine scope.
 */
package com.garreno.readability.general

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garreno.readability.infra.customerrepo.CustomerTrackRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError

import kotlinx.coroutines.launch

abstract class BaseViewModel : ViewModel() {
    val authErrorResponse by lazy { MutableLiveData<ResponseError>() }

    fun unregisterDevice(token: String) {
        if (token.isEmpty())
            return
        // viewModelScope is cancelled when the view model is cleared, so the request may not
        // finish if the screen goes first.
        viewModelScope.launch {
            CustomerTrackRepository.unregisterUser(token)
        }
    }
}
