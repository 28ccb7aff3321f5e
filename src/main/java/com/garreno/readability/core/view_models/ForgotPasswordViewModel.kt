/*
 * Sends a password-reset request and publishes its outcome to observers. The inherited postData
 * hands the request map to the login override here. That override calls
 * RefUserRepository.forgotPassword in viewModelScope. Both success variants go to userModel, Error
 * goes to errorMessage, and AuthError goes to the inherited authErrorResponse.
 */
package com.garreno.readability.core.view_models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import kotlinx.coroutines.launch

class ForgotPasswordViewModel: RegistrationBaseModel() {
    val userModel: MutableLiveData<Any> by lazy {
        MutableLiveData<Any>()
    }
    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData<ResponseError>()
    }

    override fun login(userMap: HashMap<String, Any>, button: ClickAnimatedButton?){
        viewModelScope.launch {
            // The optional button is passed to the repository unchanged.
            when (val callback = RefUserRepository.forgotPassword(userMap, button = button)) {
                is ResultCallback.Success -> userModel.postValue(callback.data)
                is ResultCallback.SuccessBase -> userModel.postValue(callback.data)
                is ResultCallback.Error -> errorMessage.postValue(callback.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(callback.error)
            }
        }
    }
}
