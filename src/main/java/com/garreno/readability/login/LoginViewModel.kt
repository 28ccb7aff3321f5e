/*
 * Runs three repository calls (subscription status, social login and credential login), each in
 * its own coroutine on viewModelScope, and hands every result to LiveData for the screen to
 * observe. Each call maps a ResultCallback the same way. Success and SuccessBase post their data
 * to that call's own LiveData, Error posts its exception to errorMessage, and AuthError posts its
 * error to the inherited authErrorResponse. errorMessage is shared by all three calls, so an
 * observer cannot tell from it which request failed.
 */
package com.garreno.readability.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.core.view_models.RegistrationBaseModel
import com.garreno.readability.infra.refactoredrepo.RefSubscriptionRepository
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import kotlinx.coroutines.launch

class LoginViewModel : RegistrationBaseModel() {
    /**
     * Typed as Any because data from both Success and SuccessBase is posted here unchanged, so
     * observers must cast it themselves.
     */
    val userModel: MutableLiveData<Any> by lazy {MutableLiveData<Any>()}
    val socialUser : MutableLiveData<Any> by lazy {MutableLiveData<Any>()}
    val errorMessage : MutableLiveData<ResponseError> by lazy {MutableLiveData<ResponseError>() }
    val subscriptionStatus : MutableLiveData<Any> by lazy {MutableLiveData<Any>()}
    fun getSubscriptionStatus(requestMap: HashMap<String, Any>) {
        // The coroutine belongs to viewModelScope, so it is cancelled when the view model is
        // cleared, and a result that arrives later is never posted.
        viewModelScope.launch {
            // postValue hands the value to the main thread. If two results arrive before that
            // thread runs, observers see only the last one.
            val status = RefSubscriptionRepository.getSubscriptionStatus(requestMap)
            when (status) {
                is ResultCallback.Success -> subscriptionStatus.postValue(status.data)
                is ResultCallback.SuccessBase -> subscriptionStatus.postValue(status.data)
                is ResultCallback.Error -> errorMessage.postValue(status.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(status.error)
            }
        }
    }
    fun loginWithSocial(userMap: HashMap<String, Any>) {
        viewModelScope.launch {
            val loggedInUser = RefUserRepository.socialLogin(userMap)
            when (loggedInUser) {
                is ResultCallback.Success -> socialUser.postValue(loggedInUser.data)
                is ResultCallback.SuccessBase -> socialUser.postValue(loggedInUser.data)
                is ResultCallback.Error -> errorMessage.postValue(loggedInUser.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(loggedInUser.error)
            }
        }
    }

    override fun login(userMap: HashMap<String, Any>, button: ClickAnimatedButton?) {
        viewModelScope.launch {
            // The button is passed on to the repository along with the map. This method does
            // nothing else with it.
            val loggedInUser = RefUserRepository.login(userMap, button)
            when (loggedInUser) {
                is ResultCallback.Success -> {
                    userModel.postValue(loggedInUser.data)

                }
                is ResultCallback.SuccessBase -> userModel.postValue(loggedInUser.data)
                is ResultCallback.Error -> errorMessage.postValue(loggedInUser.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(loggedInUser.error)
            }
        }
    }
}
