/*
 * Loads a reader's earned badges through StarsAndBadgesRepository and exposes the outcome as
 * LiveData: successful data goes to badgeResponse, errors to errorMessage.
 */
package com.garreno.readability.starsandbadges.badges

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.refactoredrepo.StarsAndBadgesRepository
import com.garreno.readability.starsandbadges.model.ReaderBadgesRequestModel

import kotlinx.coroutines.launch

class BadgeViewModel : ViewModel() {

    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData()
    }
    val badgeResponse: MutableLiveData<Any> by lazy {
        MutableLiveData()
    }

    /**
     * A childId of 0 makes no request and posts nothing.
     */
    fun getCurrentBadge(childId: Long) {
        if (childId == 0L)
            return
        val readerBadgeRequestModel = ReaderBadgesRequestModel(
            readerId = childId.toInt()
        )

        // Runs in viewModelScope, so the call is cancelled when the ViewModel is cleared;
        // postValue lets results arrive from any thread.
        viewModelScope.launch {
            // Both success variants post their data the same way; any other result is ignored.
            when (val response = StarsAndBadgesRepository.getEarnedStars(readerBadgeRequestModel)) {
                is ResultCallback.Success<*> -> badgeResponse.postValue(response.data)
                is ResultCallback.SuccessBase<*> -> badgeResponse.postValue(
                    response.data
                )
                is ResultCallback.Error -> errorMessage.postValue((response.exception))
                else -> {}
            }
        }
    }
}
