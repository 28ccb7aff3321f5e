/*
 * Sends the trial-extension request for FreeTrialLastDayActivity and turns the repository's
 * ResultCallback into LiveData. Auth errors go to the inherited authErrorResponse, other errors to
 * errorMessage, and both success kinds to extendResult.
 */
package com.garreno.readability.payless

import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.refactoredrepo.RefSubscriptionRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import kotlinx.coroutines.launch

class FreeTrialViewModel : BaseViewModel(){

	val errorMessage by lazy {
		MutableLiveData<ResponseError>()
	}
	val extendResult by lazy {
		MutableLiveData<Any>()
	}

	fun extendFreeTrial(userId: Long, view: View){

		// Launched in viewModelScope, so the call is cancelled when the view model is cleared;
		// postValue lets the result be set from any thread.
		viewModelScope.launch {
			when(val result = RefSubscriptionRepository.extendTrialDays(
				userId = userId,
				loadingView = view
			)) {
				is ResultCallback.AuthError -> authErrorResponse.postValue(result.error)
				is ResultCallback.Error -> errorMessage.postValue(result.exception)
				is ResultCallback.Success -> extendResult.postValue(result.data)
				is ResultCallback.SuccessBase -> extendResult.postValue(result.data)
			}


		}

	}
}
