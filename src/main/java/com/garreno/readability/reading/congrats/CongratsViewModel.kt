/*
 * Backs a congratulations screen after a book is read. It loads book data, action rewards, a
 * comprehension question and record status from repositories in viewModelScope, and posts each
 * result to its own LiveData. Failures go to errorMessage, and auth failures go to
 * authErrorResponse from the base class. The selected reader is read from the local database, and
 * a TTSService speaks text that the screen passes in.
 */
package com.garreno.readability.reading.congrats

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.interfaces.CoroutineCallback
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.RefBookHomeRepository
import com.garreno.readability.infra.refactoredrepo.RefComprehensionRepository
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.refactoredrepo.StarsAndBadgesRepository
import com.garreno.readability.infra.repository.BookHomeRepository
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.reading.BaseTextToSpeechViewModel
import com.garreno.readability.stt.services.TTSService
import kotlinx.coroutines.launch
import java.util.HashMap

class CongratsViewModel(application: Application) : BaseTextToSpeechViewModel(application),
    TTSService.TextToSpeechListener {

    /**
     * Only getReaderData writes this, and the screen observes it through the read-only readerData.
     */
    private val _readerData: MutableLiveData<Reader> = MutableLiveData()
    val readerData: LiveData<Reader> = _readerData

    /**
     * This and the holders below are created on first access. They are typed Any, so observers
     * must cast the posted payload themselves.
     */
    val bookData: MutableLiveData<Any> by lazy {
        MutableLiveData<Any>()
    }
    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData<ResponseError>()
    }
    val actionResponse: MutableLiveData<Any> by lazy {
        MutableLiveData<Any>()
    }
    val questionResult: MutableLiveData<Any> by lazy {
        MutableLiveData<Any>()
    }
    val recordStatus: MutableLiveData<Any> by lazy {
        MutableLiveData<Any>()
    }

    /**
     * This view model is registered as the service's listener. Its two callbacks at the bottom are
     * empty, so stop and completion events have no effect here.
     */
    private val ttsService = TTSService(application, this, true)

    /**
     * Success and SuccessBase both post their data field. Any result type not matched below is
     * dropped, and bookData keeps its previous value.
     */
    fun getBookData(queryMap: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val result = RefBookHomeRepository.getBookDataV1WithErrorHandling(queryMap)) {
                is ResultCallback.Success -> {
                    bookData.postValue(result.data)
                }

                is ResultCallback.SuccessBase -> {
                    bookData.postValue(result.data)
                }

                is ResultCallback.Error -> {
                    errorMessage.postValue(result.exception)
                }

                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(result.error)
                }

                else -> {
                    // don't need to handle other responses
                }
            }
        }
    }

    fun getActionRewards(bookId: Long, kidId:Long) {
        // toInt keeps only the low 32 bits of each id, so 4294967297 becomes 1.
        val actionRequest = BookActionRequest("books-read", kidId.toInt(), bookId.toInt())
        viewModelScope.launch {
            when (val result = StarsAndBadgesRepository.getBookActionRewards(actionRequest)) {
                is ResultCallback.Success -> {
                    actionResponse.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    actionResponse.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    // On Error or AuthError, a placeholder response with 0 and two nulls is posted
                    // in place of an error. The observer therefore always receives a value on
                    // actionResponse.
                    actionResponse.postValue(BookActionResponse(BookActionResponseModel(0, null, null)))
                }
                is ResultCallback.AuthError -> {
                    actionResponse.postValue(BookActionResponse(BookActionResponseModel(0, null, null)))
                }
                else -> {
                    // don't need to handle other responses
                }
            }
        }

    }

    /**
     * This cancels work tracked by BookHomeRepository. It does not cancel the coroutines launched
     * in viewModelScope here.
     */
    fun cancelJobs() {
        BookHomeRepository.cancelJobs()
    }

    internal fun getReaderData() {
        ReaderRepository.getReaderFromDatabase(object : CoroutineCallback<Reader> {
            override fun onResponse(response: Reader?) {
                // A null reader leaves readerData unchanged. Because value is set directly and not
                // posted, this callback must run on the main thread.
                if (response == null) return
                _readerData.value = response!!
            }
        }, PrefsConfig.getLong("SelectedKidId"))
    }

    fun getQuestion(map: HashMap<String, Any>) {
        viewModelScope.launch {
            when(val result = RefComprehensionRepository.getQuestionV1(map)) {
                is ResultCallback.Success -> {
                    questionResult.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    questionResult.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(result.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(result.error)
                }
                else -> {
                    // don't need to handle other responses
                }
            }
        }
    }

    /**
     * There is no Error branch here, so a failed lookup falls into else. Nothing reaches
     * errorMessage, and recordStatus keeps its last value.
     */
    fun getRecordStatus(userId: Long) {
        viewModelScope.launch {
            when(val result = RefUserRepository.getRecordStatus(userId)) {
                is ResultCallback.Success -> {
                    recordStatus.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    recordStatus.postValue(result.data)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(result.error)
                }
                else -> {
                    // don't need to handle other responses
                }
            }
        }
    }

    /**
     * Speech output goes through the TTSService created above. stopSpeech ends it through the same
     * instance.
     */
    internal fun startTTS(text:String) {
        ttsService.speakSequence(text)
    }

    internal fun stopSpeech() {
        ttsService.stopTTS()
    }

    /**
     * These listener hooks do nothing, so the end of speech triggers no state change in this view
     * model.
     */
    override fun speechWasStopped() {
    }

    override fun textCompleted() {
    }
}
