/*
 * Loads a subscription status on request and publishes it through LiveData for the screen to
 * observe. The repository call runs in viewModelScope, and each ResultCallback case is sent to its
 * own LiveData: both success kinds go to subscriptionStatus, and errors go to errorMessage or the
 * inherited authErrorResponse.
 */
package com.garreno.readability.addreader

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.refactoredrepo.RefSubscriptionRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import java.util.HashMap
import kotlinx.coroutines.launch

class AddReaderViewModel : BaseViewModel() {

    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData()
    }

    val subscriptionStatus: MutableLiveData<Any> by lazy {
        MutableLiveData()
    }

    /**
     * postValue is used because the result can arrive off the main thread, and observers only see
     * the latest value posted.
     */
    fun getSubscriptionStatus(requestMap: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val response = RefSubscriptionRepository.getSubscriptionStatus(requestMap)) {
                is ResultCallback.Success -> {
                    subscriptionStatus.postValue(response.data)
                }
                is ResultCallback.SuccessBase -> {
                    subscriptionStatus.postValue(response.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(response.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(response.error)
                }
            }
        }
    }
}
