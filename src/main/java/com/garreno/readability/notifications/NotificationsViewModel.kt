/*
 * Loads notifications for a parent id inside the view model's coroutine scope and passes the
 * repository result to one of three LiveData fields: both success kinds go to notifications,
 * errors go to errorMessage, and auth failures go to the base class's authErrorResponse. Because
 * postValue is used, observers get the value on the main thread.
 */
package com.garreno.readability.notifications

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.refactoredrepo.NotificationsRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import kotlinx.coroutines.launch

class NotificationsViewModel : BaseViewModel() {

    val notifications by lazy { MutableLiveData<Any>() }
    val errorMessage by lazy { MutableLiveData<ResponseError>() }

    fun getNotifications(parentId: Long) {
        viewModelScope.launch {
            when (val result = NotificationsRepository.getNotifications(parentId)) {
                is ResultCallback.Success -> notifications.postValue(result.data)
                is ResultCallback.SuccessBase -> notifications.postValue(result.data)
                is ResultCallback.Error -> errorMessage.postValue(result.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(result.error)
            }
        }
    }
}
