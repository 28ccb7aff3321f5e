/*
 * Loads one child's reader journey summary and exposes it as a state flow, with failures reported
 * through the errorMessage LiveData. getJourneyData launches the repository call in
 * viewModelScope. Success payloads go through handleJourneyResponse, which writes to uiState only
 * when the payload is a JourneyDataModel with non-null data. uiState starts as a default
 * JourneySummaryModel.
 */
package com.garreno.readability.starsandbadges.readerjourney

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.refactoredrepo.StarsAndBadgesRepository
import com.garreno.readability.starsandbadges.model.JourneyDataModel
import com.garreno.readability.starsandbadges.model.JourneySummaryModel
import com.garreno.readability.starsandbadges.model.ReaderBadgesRequestModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ReaderJourneyViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(JourneySummaryModel())

    val uiState = _uiState.asStateFlow()

    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData<ResponseError>()
    }

    fun getJourneyData(childId: Long) {
        // A zero id means no child is selected, so no request is made and uiState keeps its
        // current value.
        if (childId == 0L) {
            return
        }

        val reqModel = ReaderBadgesRequestModel(childId.toInt())

        viewModelScope.launch {

            val response = StarsAndBadgesRepository.getReaderJourneySummary(reqModel)

            // Both success variants share one handler, and any other result is ignored.
            when (response) {
                is ResultCallback.Success -> {
                    this@ReaderJourneyViewModel.handleJourneyResponse(response.data)
                }
                is ResultCallback.SuccessBase -> {
                    this@ReaderJourneyViewModel.handleJourneyResponse(response.data)
                }
                is ResultCallback.Error -> {
                    // postValue hands the error to the main thread instead of setting it directly
                    // from the coroutine.
                    errorMessage.postValue(response.exception)
                }
                else -> {}
            }
        }
    }

    private fun handleJourneyResponse(journeyModel: Any?) {

        // A payload of any other type, including null, is dropped without changing the state.
        if (journeyModel !is JourneyDataModel) {
            return
        }

        // A null data field leaves the previous summary in place.
        journeyModel.data?.let {
            _uiState.value = it
        }
    }
}
