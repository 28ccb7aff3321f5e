/*
 * Fetches pages of read books for the child whose id is stored under "SelectedKidId" and publishes
 * each outcome to one of three LiveData streams. getReadBooks builds the request on the calling
 * thread and advances the page counter at once. It then runs the repository call in
 * viewModelScope, so the call is cancelled when the view model is cleared.
 */
package com.garreno.readability.readingreport

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.refactoredrepo.StarsAndBadgesRepository
import com.garreno.readability.starsandbadges.model.BooksReadRequestModel
import kotlinx.coroutines.launch

class ReadingReportViewModel(application: Application) : AuthBaseAndroidViewModel(application) {

    /**
     * Typed Any because data from both Success and SuccessBase is posted here; observers must
     * check the type.
     */
    val readBooksResult: MutableLiveData<Any> by lazy {
        MutableLiveData()
    }

    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData()
    }
    /**
     * Read once when the view model is built; a later change to the preference is not seen.
     */
    private val childId = PrefsConfig.getLong("SelectedKidId")
    private var nextPage = 1
    private var fromAtoZ = true

    /**
     * Each call requests nextPage and then advances it. A change of order, or a screen that asks
     * for its first page (a new or recreated one), restarts paging at 1.
     */
    fun getReadBooks(startDate: String?, endDate: String?, isFromAtoZ: Boolean, isFirstPage: Boolean = false) {
        if (fromAtoZ != isFromAtoZ || isFirstPage) {
            nextPage = 1
        }
        fromAtoZ = isFromAtoZ
        val readBooksRequest = BooksReadRequestModel(
            pageIndex = nextPage,
            readerId = childId.toInt(),
            startDate = startDate?.replace('/', '-') ?: "",
            endDate = endDate?.replace('/', '-') ?: "",
            orderSequence = if (fromAtoZ) "ASC" else "DESC"
        )
        // Advanced before the request finishes, so a second call made while the first is in flight
        // asks for the following page: first call page 1, next page 2, and a sort change back to
        // 1.
        nextPage++
        viewModelScope.launch {
            when (val result = StarsAndBadgesRepository.getReadBooks(readBooksRequest)) {
                is ResultCallback.Success -> readBooksResult.postValue(result.data)
                is ResultCallback.SuccessBase -> readBooksResult.postValue(result.data)
                is ResultCallback.Error -> errorMessage.postValue(result.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(result.error)
            }
        }
    }
}
