/*
 * Fetches and saves notification settings through NotificationsRepository, with each call launched
 * on viewModelScope and its ResultCallback sent on to LiveData. Loaded data goes to notifications,
 * load failures go to errorMessage, and authentication errors go to the inherited
 * authErrorResponse. Values are posted with postValue, so observers get them on the main thread
 * whichever thread finishes the call.
 */
package com.garreno.readability.notifications.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.refactoredrepo.NotificationsRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationsSettingsViewModel : BaseViewModel() {
    /**
     * Created lazily on first access, so the first observer and the first post share one instance.
     */
    val errorMessage by lazy { MutableLiveData<ResponseError>() }

    /**
     * Typed as Any because both Success and SuccessBase post their data here, so observers must
     * cast it.
     */
    val notifications by lazy { MutableLiveData<Any>() }
    private val updateModel by lazy { MutableLiveData<Any>() }

    fun getNotificationSettings(parentId: Long) {
        viewModelScope.launch {
            // The when covers all four ResultCallback cases, and Success and SuccessBase are
            // handled the same way.
            when (val result = NotificationsRepository.getNotificationsSettings(parentId)) {
                is ResultCallback.Success -> {
                    notifications.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    notifications.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(result.exception)
                }
                is ResultCallback.AuthError -> authErrorResponse.postValue(result.error)
            }
        }
    }

    /**
     * The repository call is keyed by model.agentid, so the model must carry that id before
     * saving. The request is not cancelled with the ViewModel, because the screen saves on back
     * and is cleared right after.
     */
    fun saveSettings(model: NotificationSettingsModel) {
        viewModelScope.launch {
            when (val result = withContext(NonCancellable) {
                NotificationsRepository.updateNotificationsSettings(model.agentid.toLong(), model)
            }) {
                is ResultCallback.Success -> {
                    updateModel.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    updateModel.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    updateModel.postValue(result.exception)
                }
                is ResultCallback.AuthError -> authErrorResponse.postValue(result.error)
            }
        }
    }
}
