/*
 * Holds the data for the support screen. _user stores the submitted map of userId and chid, and
 * user is a switchMap over it. Each new map therefore starts a fresh UserRepository lookup by
 * userId, and the activity observes the result. The two profile fetches run in viewModelScope and
 * forward the optional button to RefUserRepository. Either kind of success is posted into
 * userProfile, an AuthError goes to the inherited authErrorResponse, and a plain Error is dropped.
 */
package com.garreno.readability.support

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.repository.UserRepository
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import kotlinx.coroutines.launch

class SupportViewModel() : BaseViewModel() {

    private val _user = MutableLiveData<HashMap<String, Any>>()
    /**
     * The switchMap is only active while observed. A map with userId 42, for example, switches the
     * source to getUserData(42).
     */
    val user: LiveData<User> = _user.switchMap {
        UserRepository.getUserData(it["userId"] as Long)
    }

    /**
     * Typed as Any, so observers must check the runtime type, as SupportActivity does with
     * UserProfile.
     */
    val userProfile: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }

    fun setUserMap(map: HashMap<String, Any>, isSchoolLogin: Boolean, button: ClickAnimatedButton) {
        // Setting value has to happen on the main thread; this method is called from the submit
        // click handler.
        _user.value = map
        if (isSchoolLogin) {
            // These casts throw if the map does not hold Long values under "userId" and "chid".
            getUserChildLoginProfile(map["userId"] as Long, map["chid"] as Long, button)
        } else {
            getUserProfile(map["userId"] as Long, button)
        }
    }

    fun getUserProfile(userId: Long, button: ClickAnimatedButton? = null) {
        viewModelScope.launch {
            // postValue can be called from any thread, but if several posts arrive before the main
            // thread runs, only the last one is delivered.
            when (val result = RefUserRepository.getUserProfile(userId, button)) {
                is ResultCallback.Success -> {
                    userProfile.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    userProfile.postValue(result.data)
                }
                // Errors are not reported from here
                is ResultCallback.Error -> Unit
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(result.error)
                }
            }
        }
    }

    /**
     * Works like getUserProfile, but also sends the child id to the child-login endpoint.
     */
    fun getUserChildLoginProfile(userId: Long, childId: Long, button: ClickAnimatedButton? = null) {
        viewModelScope.launch {
            when (val result = RefUserRepository.getUserChildLoginProfile(userId, childId, button)) {
                is ResultCallback.Success -> {
                    userProfile.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    userProfile.postValue(result.data)
                }
                // Errors are not reported from here
                is ResultCallback.Error -> Unit
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(result.error)
                }
            }
        }
    }
}
