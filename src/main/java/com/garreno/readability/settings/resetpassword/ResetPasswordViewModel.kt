/*
 * Backs a password-reset screen: it loads the user's subscription status and, after checking the
 * two entered passwords, submits a profile update that carries the new password. Results reach the
 * view only through LiveData. Subscription data goes to user, the update result to changeStatus,
 * failures to errorMessage, and auth failures to authErrorResponse from BaseViewModel.
 * changePassword returns without doing anything when status is null; otherwise it validates and
 * hands off to the private postNewPassword. Both repository calls run in viewModelScope coroutines
 * and publish with postValue.
 */
package com.garreno.readability.settings.resetpassword

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.RefSubscriptionRepository
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.subscription.model.SubscriptionStatusResponse
import com.garreno.readability.ui.customviews.ClickAnimatedButton

import java.util.HashMap

import kotlinx.coroutines.launch

/**
 * ViewModel for the ResetPassword screen
 */
class ResetPasswordViewModel : BaseViewModel() {
    /**
     * A [MutableLiveData] to store the current user's subscription data
     */
    val user: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }

    /**
     * A [MutableLiveData] to store changed password status
     */
    val changeStatus: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }

    /**
     * A [MutableLiveData] to store error information if something goes wrong
     */
    val errorMessage: MutableLiveData<ResponseError> by lazy { MutableLiveData<ResponseError>() }

    /**
     * A method that gets the subscription status and updates view if succeeded. Posts error if not.
     */
    fun getSubscription(hashMap: HashMap<String, Any>) {
        // The request runs in viewModelScope, so it is cancelled if the ViewModel is cleared, and
        // its outcome reaches the view later through user, errorMessage or authErrorResponse.
        viewModelScope.launch {
            when (val subscriptionResult = RefSubscriptionRepository.getSubscriptionStatus(hashMap)) {
                is ResultCallback.Success -> {
                    user.postValue(subscriptionResult.data)
                }
                is ResultCallback.SuccessBase -> {
                    // Both success variants post to the same user LiveData, so observers cannot
                    // tell which one occurred.
                    user.postValue(subscriptionResult.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(subscriptionResult.exception)
                }
                is ResultCallback.AuthError -> {
                    // Authentication failures go to authErrorResponse rather than errorMessage, so
                    // the view handles them apart from ordinary errors.
                    authErrorResponse.postValue(subscriptionResult.error)
                }
            }
        }
    }

    /**
     * A method that post new password and updates view if successed. Posts Error if not the case.
     */
    private fun postNewPassword(button: ClickAnimatedButton, postProfileModel: PostProfileModel) {
        viewModelScope.launch {
            // The button is passed to the repository together with the model.
            when (val postProfileResult = RefUserRepository.postProfile(postProfileModel, button)) {
                is ResultCallback.Success -> {
                    changeStatus.postValue(postProfileResult.data)
                }
                is ResultCallback.SuccessBase -> {
                    changeStatus.postValue(postProfileResult.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(postProfileResult.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(postProfileResult.error)
                }
            }
        }
    }

    /**
     * Method that validate the user input fields
     */
    fun changePassword(
        button: ClickAnimatedButton,
        status: SubscriptionStatusResponse?,
        new: String,
        confirmed: String
    ) {
        // Without a status there is no email or name to build the request from, so the call
        // returns silently and posts no error.
        if (status == null) return
        // If either field is empty, the else branch posts the required-fields error.
        if (new.isNotEmpty() && confirmed.isNotEmpty()) {
            // The match is checked before the length, so "abc" against "abd" reports different
            // passwords rather than too short.
            if (new != confirmed) {
                errorMessage.postValue(
                    ResponseError(
                        100,
                        "You entered different passwords. Please try again!"
                    )
                )
                return
            }
            // A 7-character password such as "1234567" is rejected, while "12345678" passes.
            if (new.length < 8) {
                errorMessage.postValue(
                    ResponseError(
                        100,
                        "The password should have at least 8 characters. Please try again!"
                    )
                )
                return
            }
            // UserId is read as a Long and narrowed with toInt(). The email fills both username
            // and currentUsername, and preservePassword and isClient are both sent as 0.
            val post = PostProfileModel(
                userid = PrefsConfig.getLong("UserId").toInt(),
                username = status.data.email,
                newPassword = new,
                preservePassword = 0,
                firstName = status.data.firstName,
                lastName = status.data.lastName,
                currentUsername = status.data.email,
                isClient = 0
            )
            // Reached only when both fields are non-empty, equal and at least 8 characters long.
            postNewPassword(button, post)
        } else {
            // Every local validation error uses code 100, the same code as the mismatch and length
            // errors.
            errorMessage.postValue(
                ResponseError(
                    100,
                    "Please make sure you completed all required fields correctly!"
                )
            )
        }
    }
}
