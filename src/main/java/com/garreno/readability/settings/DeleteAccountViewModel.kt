/*
 * Holds the state of the account deletion screen. setUserMap pushes a map into userId, and user
 * follows it through switchMap, reloading user data from UserRepository for each new map.
 * deleteAccount runs RefUserRepository.deleteAccount in viewModelScope and routes the result: both
 * success kinds go to deleteResponse, Error goes to deleteErrorMessage and AuthError goes to the
 * inherited authErrorResponse.
 */
package com.garreno.readability.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.repository.UserRepository
import kotlinx.coroutines.launch

class DeleteAccountViewModel : BaseViewModel() {

    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData<ResponseError>()
    }

    val deleteErrorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData<ResponseError>()
    }

    val deleteResponse: MutableLiveData<Any> by lazy {
        MutableLiveData<Any>()
    }

    private val userId = MutableLiveData<HashMap<String, Any>>()

    /**
     * The "userId" entry must hold a Long, or the cast throws. Each new map switches the source to
     * a fresh UserRepository query.
     */
    val user: LiveData<User> = userId.switchMap {
        UserRepository.getUserData(it["userId"] as Long)
    }

    fun setUserMap(map: HashMap<String, Any>) {
        userId.value = map
    }

    fun deleteAccount(reason: String, message: String) {
        viewModelScope.launch {
            // The user id comes from PrefsConfig, not from the map passed to setUserMap. postValue
            // lets results be delivered from whichever thread the call resumes on.
            when (val response = RefUserRepository.deleteAccount(PrefsConfig.getLong("UserId"), reason, message)) {
                is ResultCallback.Success -> {
                    deleteResponse.postValue(response.data)
                }
                is ResultCallback.SuccessBase -> {
                    deleteResponse.postValue(response.data)
                }
                is ResultCallback.Error -> {
                    deleteErrorMessage.postValue(response.exception)
                }
                is ResultCallback.AuthError -> authErrorResponse.postValue(response.error)
            }
        }
    }
}
