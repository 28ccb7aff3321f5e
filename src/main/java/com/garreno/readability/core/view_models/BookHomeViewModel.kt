/*
 * Fetches book-screen data from repositories and exposes each result through its own LiveData for
 * the UI to observe. Each fetch launches a coroutine in viewModelScope, awaits a repository call
 * and maps the ResultCallback it returns. Success and SuccessBase post the payload, Error usually
 * goes to errorMessage, and AuthError goes to the inherited authErrorResponse. Values are set with
 * postValue, so observers receive them on the main thread. sendLogs uploads a reading log kept in
 * PrefsConfig and clears it once the upload succeeds.
 */
package com.garreno.readability.core.view_models

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.RefBookHomeRepository
import com.garreno.readability.infra.refactoredrepo.RefComprehensionRepository
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.refactoredrepo.StarsAndBadgesRepository
import com.garreno.readability.reading.BaseTextToSpeechViewModel
import com.garreno.readability.reading.congrats.BookActionRequest
import com.garreno.readability.reading.congrats.BookActionResponse
import com.garreno.readability.reading.congrats.BookActionResponseModel
import com.garreno.readability.reading.model.ReadingLogModel

import java.util.HashMap

import kotlinx.coroutines.launch

open class BookHomeViewModel(application: Application) :
    BaseTextToSpeechViewModel(application) {
    /**
     * Created on first access and typed as Any, so observers must cast the payload themselves.
     */
    val bookData: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }
    val errorMessage: MutableLiveData<ResponseError> by lazy { MutableLiveData<ResponseError>() }
    val actionResponse: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }
    val questionResult: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }
    val recordStatus: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }
    /**
     * queryMap is passed to the repository unchanged; on failure only errorMessage is posted, so
     * bookData keeps whatever value it held before.
     */
    fun getBookData(queryMap: HashMap<String, Any>) {
        viewModelScope.launch {
            val response = RefBookHomeRepository.getBookDataV1WithErrorHandling(queryMap)
            when (response) {
                is ResultCallback.Success -> bookData.postValue(response.data)
                is ResultCallback.SuccessBase -> bookData.postValue(response.data)
                is ResultCallback.Error -> errorMessage.postValue(response.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(response.error)
            }
        }
    }

    fun getActionRewards(bookId: Long, childId: Long){
        // The request names the "books-read" action; both ids are narrowed from Long with toInt,
        // which keeps only their low 32 bits.
        val actionRequest = BookActionRequest(
            "books-read",
            childId.toInt(),
            bookId.toInt()
        )
        viewModelScope.launch {
            // Unlike the other fetches, failures are not reported as errors: Error and AuthError
            // both post a placeholder BookActionResponse whose model holds 0 and two nulls, so
            // actionResponse observers get a value in every case.
            when (val response = StarsAndBadgesRepository.getBookActionRewards(actionRequest)) {
                is ResultCallback.Success -> actionResponse.postValue(response.data)
                is ResultCallback.SuccessBase -> actionResponse.postValue(response.data)
                is ResultCallback.Error -> actionResponse.postValue(
                    BookActionResponse(BookActionResponseModel(0,null,null))
                )
                is ResultCallback.AuthError -> actionResponse.postValue(
                    BookActionResponse(BookActionResponseModel(0,null,null))
                )
            }
        }
    }

    fun getQuestion(map: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val response = RefComprehensionRepository.getQuestionV1(map)) {
                is ResultCallback.Success -> questionResult.postValue(response.data)
                is ResultCallback.SuccessBase -> questionResult.postValue(response.data)
                is ResultCallback.Error -> errorMessage.postValue(response.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(response.error)
            }
        }
    }

    fun getRecordStatus(userId : Long){
        viewModelScope.launch {
            // Only successes and auth errors are posted; an Error result falls into the empty else
            // branch, so neither recordStatus nor errorMessage changes.
            when (val response = RefUserRepository.getRecordStatus(userId)) {
                is ResultCallback.Success -> recordStatus.postValue(response.data)
                is ResultCallback.SuccessBase -> recordStatus.postValue(response.data)
                is ResultCallback.AuthError -> authErrorResponse.postValue(response.error)
                else->{

                }
            }
        }
    }

    /**
     * The log stays in PrefsConfig under "reading_logs" between calls, so a failed upload leaves
     * it in place for a later sendLogs to send again.
     */
    fun sendLogs() {
        val record : Any? = PrefsConfig.getObject("reading_logs")
        // If nothing is stored under the key, or the stored object is not a ReadingLogModel, no
        // request is made.
        if(record != null && record is ReadingLogModel) {
            viewModelScope.launch {
                // The stored entry is cleared only after a success, so the same log is not posted
                // twice, while any other result keeps it for the next call.
                when (RefComprehensionRepository.postReadingLogs(record)) {
                    is ResultCallback.Success -> PrefsConfig.setObject(
                        "reading_logs",
                        null
                    )
                    is ResultCallback.SuccessBase -> PrefsConfig.setObject(
                        "reading_logs",
                        null
                    )
                    else->{

                    }
                }
            }
        }
    }
}
