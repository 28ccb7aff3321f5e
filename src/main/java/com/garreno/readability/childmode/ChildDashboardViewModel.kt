/*
 * Loads a child's day report and current badge through repositories inside viewModelScope, and
 * publishes results, errors and auth failures to LiveData for observers. getDayStatusData and
 * getCurrentBadge branch on the four ResultCallback cases: both success kinds go to one LiveData,
 * Error goes to the shared errorMessage and AuthError to authErrorResponse from BaseViewModel.
 * convertToBooksViewModel is a separate call that turns a DayStatusModel's read books into
 * BookReportModel items for inProgressBooks.
 */
package com.garreno.readability.childmode

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.core.data.model.BookModel
import com.garreno.readability.core.data.model.daystatus.DayStatusModel
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.home.bookreport.BookReportModel
import com.garreno.readability.infra.refactoredrepo.RefReportsRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.refactoredrepo.StarsAndBadgesRepository
import com.garreno.readability.starsandbadges.model.ReaderBadgesRequestModel
import kotlinx.coroutines.launch
import timber.log.Timber

class ChildDashboardViewModel : BaseViewModel() {

    /**
     * Typed Any because data from both Success and SuccessBase is posted here, so observers must
     * cast it.
     */
    val dayStatusResult by lazy { MutableLiveData<Any>() }
    val errorMessage by lazy { MutableLiveData<ResponseError>() }
    private val _inProgressBooks = MutableLiveData<List<BookReportModel>>()
    val inProgressBooks: LiveData<List<BookReportModel>> = _inProgressBooks
    val badgeResponse by lazy { MutableLiveData<Any>() }

    fun getDayStatusData(queryMap: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val result = RefReportsRepository.getDayReport(queryMap)) {
                is ResultCallback.Success -> dayStatusResult.postValue(result.data)
                is ResultCallback.SuccessBase -> dayStatusResult.postValue(result.data)
                is ResultCallback.Error -> errorMessage.postValue(result.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(result.error)
            }
        }
    }

    fun convertToBooksViewModel(statusModel: DayStatusModel) {
        viewModelScope.launch {
            val reportsView = ArrayList<BookReportModel>()
            // A null booksStatus ends the coroutine without touching inProgressBooks, so observers
            // keep the previous list rather than getting an empty one.
            if (statusModel.booksStatus == null) {
                return@launch
            }

            statusModel.booksStatus.readBooks.forEach {
                reportsView.add(it.convertToBookModel())
            }
            // Assigns value directly instead of posting, which works because viewModelScope runs
            // on the main dispatcher.
            _inProgressBooks.value = reportsView
        }
    }

    private fun BookModel.convertToBookModel(): BookReportModel {
        Timber.e(this.toString())
        // Null text fields become empty strings, and isEpub is true whenever the remote URL
        // contains ".epub" anywhere, so "a.epub?x=1" counts.
        return BookReportModel(
                imageUrl = coverImageUrl,
                bookId = bookId,
                bookTitle = title,
                startTime = startTime ?: "",
                totalDuration = duration ?: "",
                comprehension = comprehension ?: "",
                bookProgress = bookProgress,
                accuracy = accuracy ?: "",
                isEpub = bookRemoteUrl.contains(".epub"),
                epubProgress = ePubBookProgress
        )
    }

    fun getCurrentBadge(childId: Long) {
        // A childId of 0 returns at once, with no request and no LiveData update.
        if (childId == 0L)
            return
        // toInt keeps only the low 32 bits, so an id above Int.MAX_VALUE reaches the request
        // changed.
        val request = ReaderBadgesRequestModel(
                readerId = childId.toInt()
        )
        viewModelScope.launch() {
            when (val result = StarsAndBadgesRepository.getCurrentBadge(request)) {
                is ResultCallback.Success -> {
                    badgeResponse.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    badgeResponse.postValue(result.data)
                }
                is ResultCallback.Error -> errorMessage.postValue(result.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(result.error)
            }
        }
    }

}
