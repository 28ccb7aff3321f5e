/*
 * View model that runs sign-up on viewModelScope and publishes the result through LiveData.
 * Success data goes to userModel, and errors go to errorMessage.
 */
package com.garreno.readability.signup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garreno.readability.core.view_models.RegistrationBaseModel
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.ui.customviews.ClickAnimatedButton

import kotlinx.coroutines.launch

class SignUpViewModel : RegistrationBaseModel() {
    val userModel: MutableLiveData<Any> by lazy {
        MutableLiveData()
    }
    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData()
    }


    /**
     * Overrides the base class's login hook but calls RefUserRepository.signUp, passing the button
     * through.
     */
    override fun login(userMap: HashMap<String, Any>, button: ClickAnimatedButton?) {
        viewModelScope.launch {
            when (val callback = RefUserRepository.signUp(userMap, button)) {
                is ResultCallback.Success -> {
                    // postValue lets observers get the result even if the coroutine resumes off
                    // the main thread.
                    userModel.postValue(callback.data)
                }
                is ResultCallback.SuccessBase -> {
                    userModel.postValue(callback.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(callback.exception)
                }
                else -> {}
            }
        }

    }
}
