/*
 * Holds the account screen's state as LiveData and fills it from server and repository calls:
 * profile, subscription status, reader removal and profile update. Each coroutine method maps a
 * ResultCallback to one channel. Success and SuccessBase post their data to the method's own
 * LiveData, Error posts to errorMessage, and AuthError posts to authErrorResponse. removeReader
 * instead uses a callback-based API helper and also wipes the local reader table. changeProfile
 * checks its input before any request, and it may answer with null on changeStatus without calling
 * the server.
 */
package com.garreno.readability.accountinfo

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.apiservices.apihelperinitiator.APIHelperInitiator
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.db.ReadabilityDatabase
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.RefSubscriptionRepository
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.settings.resetpassword.PostProfileModel
import com.garreno.readability.subscription.model.SubscriptionStatusResponse
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AccountViewModel : BaseViewModel() {

    /**
     * Shared failure channel for all calls here. It also carries the local validation error, with
     * code 100, and removeReader failures, with code 404.
     */
    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData()
    }

    /**
     * Typed Any because the repository's data is posted as it is. The activity's observer
     * type-checks it against UserProfile.
     */
    val user: MutableLiveData<Any> by lazy {
        MutableLiveData()
    }

    fun getUser(userId: Long) {
        viewModelScope.launch {
            // postValue lets the result be handed over from whatever thread the coroutine resumes
            // on. If several values are posted before the main thread runs, observers see only the
            // last one.
            when (val callback = RefUserRepository.getUserProfile(userId)) {
                is ResultCallback.Success -> user.postValue(callback.data)
                is ResultCallback.SuccessBase -> user.postValue(callback.data)
                is ResultCallback.Error -> errorMessage.postValue(callback.exception)
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(callback.error)
                }
            }
        }
    }

    val subscriptionStatus: MutableLiveData<Any> by lazy {
        MutableLiveData()
    }

    /**
     * requestMap is passed to the repository unchanged. The activity sends it with a single pid
     * entry.
     */
    fun getSubscriptionStatus(requestMap: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val callback = RefSubscriptionRepository.getSubscriptionStatus(requestMap)) {
                is ResultCallback.Success -> subscriptionStatus.postValue(callback.data)
                is ResultCallback.SuccessBase -> subscriptionStatus.postValue(callback.data)
                is ResultCallback.Error -> errorMessage.postValue(callback.exception)
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(callback.error)
                }
            }
        }
    }


    val successMessage: MutableLiveData<Any> by lazy {
        MutableLiveData()
    }

    // Clears the locally stored readers, then asks the server to remove the reader
    fun removeReader(context: Context, parentId: Long, chid: Long) {
        // The table wipe runs in its own IO coroutine that nothing waits for. It therefore
        // proceeds alongside the network request below, not strictly before it.
        CoroutineScope(Dispatchers.IO).launch {
            val db = ReadabilityDatabase.getInstance(context)
            db.readerDao.clearTableData()
        }
        // parentId and chid are forwarded to the helper. The reply body, which may be null, goes
        // to successMessage.
        APIHelperInitiator.removeReader(context, 2, object :
            RestApiCallback<ReaderListResponseModel> {
            override fun onResponse(body: ReaderListResponseModel?) {
                successMessage.postValue(body)
            }

            override fun onFailure(t: Throwable?) {
                // Every failure is reported with code 404 and the throwable's message, or with an
                // empty string when either is null.
                errorMessage.postValue(ResponseError(404, t?.message.orEmpty()))
            }

        }, parentId, chid)
    }

    val changeStatus: MutableLiveData<Any> by lazy {
        MutableLiveData()
    }

    private fun postNewProfileData(
        button: ClickAnimatedButton,
        postProfileModel: PostProfileModel
    ) {
        viewModelScope.launch {
            when (val callback = RefUserRepository.postProfile(postProfileModel, button)) {
                is ResultCallback.Success -> changeStatus.postValue(callback.data)
                is ResultCallback.SuccessBase -> changeStatus.postValue(callback.data)
                is ResultCallback.Error -> errorMessage.postValue(callback.exception)
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(callback.error)
                }
            }
        }
    }

    fun changeProfile(
        button: ClickAnimatedButton,
        status: SubscriptionStatusResponse,
        firstName: String,
        lastName: String,
        email: String,
        phoneNumber: String = "",
    ) {
        // The phone number is optional; only first name, last name and email must be non-empty.
        if(firstName.isNotEmpty() && lastName.isNotEmpty() && email.isNotEmpty()) {
            // Example: a stored name Ann Lee with the same email, and the phone passed as empty,
            // means nothing changed. Null is then posted and no request is made, and the
            // activity's changeStatus observer treats that null as a success.
            if(status.data.email == email && status.data.firstName == firstName && status.data.lastName == lastName && phoneNumber.isEmpty()) {
                changeStatus.postValue(null)
                return
            } else {
                // changeEmail is 1 only when the new email differs from the stored one. The new
                // email is also sent as username and the stored one as currentUsername, and the
                // user id comes from preferences, narrowed from Long to Int.
                val updateEmail = status.data.email != email
                this.postNewProfileData(button, PostProfileModel(userid = PrefsConfig.getLong("UserId").toInt(), username = email, changeEmail = if(updateEmail) 1 else 0, firstName = firstName, lastName = lastName, currentUsername = status.data.email, phoneNumber = phoneNumber))
            }
        } else {
            errorMessage.postValue(ResponseError(100,"Please make sure you completed all required fields correctly!"))
        }
    }

}
