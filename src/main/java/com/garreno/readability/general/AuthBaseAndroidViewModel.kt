/*
 * A base Android view model that holds an auth error stream for screens to observe and unregisters
 * a push token through CustomerTrackRepository in the background.
 */
package com.garreno.readability.general

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garreno.readability.infra.customerrepo.CustomerTrackRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError

import kotlinx.coroutines.launch

abstract class AuthBaseAndroidViewModel(application: Application) : AndroidViewModel(application) {
    val authErrorResponse by lazy { MutableLiveData<ResponseError>() }

    fun unregisterDevice(token: String) {
        // An empty token skips the call; the coroutine is cancelled when the view model is
        // cleared.
        if (token.isNotEmpty()) {
         viewModelScope.launch {
                    CustomerTrackRepository.unregisterUser(token)
             }
        }
    }

}
