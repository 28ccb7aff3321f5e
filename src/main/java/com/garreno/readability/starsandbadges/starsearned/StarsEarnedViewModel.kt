/*
 * Fetches the list of stars a child has earned and exposes it as a state flow, with failures
 * reported through the errorMessage LiveData. getEarnedStars launches the repository call in
 * viewModelScope. Success payloads pass through handleJourneyResponse, which accepts only an
 * EarnedStarsResponseModel.
 */
package com.garreno.readability.starsandbadges.starsearned

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.refactoredrepo.StarsAndBadgesRepository
import com.garreno.readability.starsandbadges.model.ReaderBadgesRequestModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StarsEarnedViewModel : ViewModel() {

    /**
     * Starts empty so the UI has a list to render before the first response arrives.
     */
    private val _uiState = MutableStateFlow(arrayListOf<EarnedStarModel>())

    val uiState = _uiState.asStateFlow()

    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData<ResponseError>()
    }

    fun getEarnedStars(childId: Long) {
        // Zero means no child, so nothing is requested.
        if (childId == 0L) {
            return
        }

        val reqModel = ReaderBadgesRequestModel(childId.toInt())

        viewModelScope.launch {

            val response = StarsAndBadgesRepository.getEarnedStars(reqModel)

            // Success and SuccessBase are handled alike, and other results fall into the empty
            // else branch.
            when (response) {
                is ResultCallback.Success -> {
                    this@StarsEarnedViewModel.handleJourneyResponse(response.data)
                }
                is ResultCallback.SuccessBase -> {
                    this@StarsEarnedViewModel.handleJourneyResponse(response.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(response.exception)
                }
                else -> {}
            }
        }
    }

    private fun handleJourneyResponse(journeyModel: Any?) {

        // A non-matching or null payload leaves the list as it was.
        if (journeyModel !is EarnedStarsResponseModel) {
            return
        }

        // A null data field keeps the old list, while an empty list replaces it.
        journeyModel.data?.let {
            _uiState.value = it
        }
    }
}
