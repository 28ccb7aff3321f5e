/*
 * Asks the subscription repository to restore a purchase for a user id inside the view model's
 * coroutine scope, then sends each result kind to a LiveData: success data goes to restoreStatus,
 * failures go to restoreError, and authentication errors go to the inherited authErrorResponse.
 */
package com.garreno.readability.subscription

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.refactoredrepo.RefSubscriptionRepository
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import kotlinx.coroutines.launch

class CreditCardViewModel : BaseViewModel() {

    val restoreStatus: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }

    val restoreError: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }
    fun restore(pid: Long) {
        viewModelScope.launch {
            // Both success variants post to restoreStatus, so observers cannot tell them apart.
            when (val response = RefSubscriptionRepository.restore(pid)) {
                is ResultCallback.Success -> {
                    restoreStatus.postValue(response.data)
                }
                is ResultCallback.SuccessBase -> restoreStatus.postValue(response.data)
                is ResultCallback.Error -> restoreError.postValue(response.exception)

                is ResultCallback.AuthError -> authErrorResponse.postValue(response.error)
            }
        }
    }
}
