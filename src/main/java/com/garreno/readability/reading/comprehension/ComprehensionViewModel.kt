/*
 * Runs a comprehension question screen. It reads prompts aloud through TTSService, loads a
 * KeenSTTService recognizer whose vocabulary is the extra words plus the book's full text, and
 * turns each final recognition into an answer request posted to the server. Outcomes reach the UI
 * through LiveData. initData must run before getBookInfo or any answer check, because the lateinit
 * fields are read there. getExtraWords must finish before getBookInfo builds the vocabulary, or
 * its words are left out. State shared across calls is questionIndex, attempt, lastRequestMap and
 * extraWords.
 */
package com.garreno.readability.reading.comprehension

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garreno.readability.core.data.model.response_model.BookInfoModel
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.RefBookHomeRepository
import com.garreno.readability.infra.refactoredrepo.RefComprehensionRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.refactoredrepo.StarsAndBadgesRepository
import com.garreno.readability.reading.comprehension.model.CompExtraWords
import com.garreno.readability.reading.comprehension.model.ComprehensionAnswerRequestModel
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionResponse
import com.garreno.readability.reading.congrats.BookActionRequest
import com.garreno.readability.reading.congrats.BookActionResponse
import com.garreno.readability.reading.congrats.BookActionResponseModel
import com.garreno.readability.stt.services.KeenSTTService
import com.garreno.readability.stt.services.TTSService
import com.garreno.readability.ui.utils.StringFormatUtil
import com.zenvovio.keenasr.KASRResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Text-to-speech and recognizer callbacks land here and are published with postValue, which may be
 * called from any thread.
 */
class ComprehensionViewModel(application: Application) : AuthBaseAndroidViewModel(application),
    TTSService.TextToSpeechListener, KeenSTTService.SpeechResultsListener {
    private val _isTTSStopped = MutableLiveData<Boolean>()
    val isTTSStopped: LiveData<Boolean> get() = _isTTSStopped

    private val _compResult = MutableLiveData<String>()
    val compResult: LiveData<String> get() = _compResult

    private val _isTTSCompleted = MutableLiveData<Boolean>()
    val isTTSCompleted: LiveData<Boolean> get() = _isTTSCompleted

    private val _showLoaderFlag = MutableLiveData<Boolean>()
    val showLoaderFlag: LiveData<Boolean> get() = _showLoaderFlag

    private val _stopSttFlag = MutableLiveData<Boolean>()
    val stopSttFlag: LiveData<Boolean> get() = _stopSttFlag

    private val _noAudioInput = MutableLiveData<Boolean>()
    val noAudioInput: LiveData<Boolean> get() = _noAudioInput

    /**
     * Set only by initData; reading either lateinit field before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bookResponseModel: BookResponseModel
    private var childId: Long = 0
    private var questionIndex = 0
    /**
     * Counts submissions for the current question. It is pre-incremented before each post, so the
     * first post carries 1.
     */
    internal var attempt = 0

    private val ttsService = TTSService(application, this, true)
    private var keenStt: KeenSTTService? = null
    private lateinit var questionResponse: ComprehensionQuestionResponse
    /**
     * Prefixed, with a space, to each final result before trimming. In this class it is only ever
     * reset to empty.
     */
    private var textBuffer = ""

    fun initData(
        bookResponseModel: BookResponseModel,
        questionResponse: ComprehensionQuestionResponse, childId: Long
    ) {
        this.bookResponseModel = bookResponseModel
        this.questionResponse = questionResponse
        this.childId = childId
    }

    fun updateQuestionIndex(newIndex: Int) {
        questionIndex = newIndex
        // Resetting here makes the next answer to the new question go out as attempt 1 again.
        attempt = 0
    }

    fun disableComprehensionVoice() {
        ttsService.setComprehensionMode(false)
    }

    val errorMessage by lazy { MutableLiveData<ResponseError>() }
    val bookData by lazy { MutableLiveData<Any>() }

    fun getActionRewards(
        bookId: Long, childId: Long
    ) {
        // Both ids are narrowed with toInt, so a value above Int.MAX_VALUE would wrap.
        val request = BookActionRequest(
            "comprehension",
            childId.toInt(),
            bookId.toInt()
        )
        // Both error branches post a zero-valued BookActionResponse, so observers always receive a
        // value and can carry on.
        viewModelScope.launch {
            when (val response = StarsAndBadgesRepository.getBookActionRewards(request)) {
                is ResultCallback.Success -> {
                    actionResponse.postValue(response.data)
                }

                is ResultCallback.SuccessBase -> {
                    actionResponse.postValue(response.data)
                }

                is ResultCallback.Error -> {
                    //in case of any error, just continue with on complete
                    actionResponse.postValue(BookActionResponse(BookActionResponseModel(0, null, null)))
                }

                is ResultCallback.AuthError -> {
                    //in case of any error, just continue with on complete
                    actionResponse.postValue(BookActionResponse(BookActionResponseModel(0, null, null)))
                }
            }
        }
    }

    val actionResponse by lazy { MutableLiveData<Any>() }
    val bookInfoErrorMessage by lazy { MutableLiveData<ResponseError>() }

    fun getBookInfo(
        bookId: Long
    ) {
        viewModelScope.launch {
            // The data is cast to BookInfoModel, so any other type throws ClassCastException
            // inside the coroutine.
            when (val response = RefBookHomeRepository.getBookInfo(bookId)) {
                is ResultCallback.Success -> handleQuestionResponse(response.data as BookInfoModel)
                is ResultCallback.SuccessBase -> handleQuestionResponse(response.data as BookInfoModel)
                is ResultCallback.Error -> bookInfoErrorMessage.postValue(response.exception)
                is ResultCallback.AuthError -> authErrorResponse.postValue(response.error)

            }
        }
    }

    private fun handleQuestionResponse(bookInfoModel: BookInfoModel) {
        // The loader is hidden in speechInitialized once the recognizer is ready, and in
        // speechInitializationFailed when initialization fails.
        _showLoaderFlag.postValue(true)
        // This scope is not viewModelScope, so loading the graph is not cancelled by onCleared.
        // keenStt stays null until this coroutine assigns it.
        CoroutineScope(Dispatchers.IO).launch {
            keenStt = KeenSTTService.getInstance()
            keenStt?.loadGraph(
                getApplication<Application>(),
                this@ComprehensionViewModel,
                generateWordsArray(bookInfoModel),
                bookResponseModel.book.bookId.toInt(), 0, true
            )
        }
    }

    val compExtraResult by lazy { MutableLiveData<Any>() }

    fun getExtraWords() {
        viewModelScope.launch {
            when (val response = RefComprehensionRepository.getComprehensionExtraWords()) {
                is ResultCallback.Success<*> -> {
                    // The parsed list replaces extraWords rather than adding to it. Only if this
                    // runs before generateWordsArray do these words join the recognizer
                    // vocabulary.
                    if (response.data is CompExtraWords) {
                        extraWords =
                            StringFormatUtil.parseWords(response.data.words) as ArrayList<String>
                    }
                    compExtraResult.postValue(response.data)
                }

                is ResultCallback.SuccessBase<*> -> {
                    if (response.data is CompExtraWords) {
                        extraWords =
                            StringFormatUtil.parseWords(response.data.words) as ArrayList<String>
                    }
                    compExtraResult.postValue(response.data)
                }

                is ResultCallback.Error -> {
                    // viewModelScope runs on the main dispatcher, so setting value directly works
                    // here. An empty CompExtraWords lets observers proceed, and extraWords keeps
                    // its earlier contents.
                    compExtraResult.value = CompExtraWords("")
                }

                is ResultCallback.AuthError -> authErrorResponse.postValue(response.error)
            }
        }
    }

    internal fun stopTTS() {
        ttsService.stopTTS()
    }

    internal fun startTTS(text: String) {
        // Cleared first so that textCompleted later flips the value back to true.
        _isTTSCompleted.postValue(false)
        ttsService.speakSequence(text)
    }

    override fun speechInitialized() {
        // The loader is hidden here on success and in speechInitializationFailed on failure, so it
        // never stays up after either outcome.
        _showLoaderFlag.postValue(false)
    }

    override fun speechInitializing() {
        //do nothing
    }

    override fun onNewRecognizerLog(log: String) {
        //do nothing
    }

    override fun onResultWithAccuracy(result: KASRResult) {
        //do nothing
    }

    override fun speechInitializationFailed(error: String) {
        _showLoaderFlag.postValue(false)
    }

    override fun textCompleted() {
        _isTTSCompleted.postValue(true)
    }

    override fun stopMic() {
        //do nothing
    }

    override fun recognizerWasStopped() {
        //do nothing
    }

    override fun speechWasStopped() {
        _isTTSStopped.postValue(true)
    }

    override fun onCleared() {
        ttsService.stopTTS()
        super.onCleared()
    }

    fun recheckChildAnswer() {
        // Resubmits the latest text in _compResult, which may be a partial or a final result, or
        // an empty string when nothing was heard. Each call also bumps attempt.
        checkChildAnswer(createAnswerModel(_compResult.value ?: ""))
    }

    private fun checkChildAnswer(result: ComprehensionAnswerRequestModel) {
        // With attempt at 0 the request carries 1; a recheck then sends 2.
        result.attempt = ++attempt

        val requestPayload = HashMap<String, Any>()
        // The cast throws if readerId is not a Long. The map is kept in lastRequestMap so
        // postAnswer's default argument resends the same request.
        requestPayload["chid"] = result.readerId as Long
        requestPayload["answerdetails"] = result
        lastRequestMap = requestPayload
        postAnswer(requestPayload)
    }

    val answerFeedbackResult by lazy { MutableLiveData<Any>() }
    private var lastRequestMap = hashMapOf<String, Any>()
    private fun postAnswer(
        postAnswerMap: HashMap<String, Any> = lastRequestMap
    ) {
        // lastRequestMap starts empty, so calling without an argument before any answer was built
        // does nothing.
        if (postAnswerMap.isEmpty()) return
        viewModelScope.launch {
            when (val response = RefComprehensionRepository.postAnswerV1(postAnswerMap)) {
                is ResultCallback.Success<*> -> answerFeedbackResult.postValue(response.data)

                is ResultCallback.SuccessBase<*> -> answerFeedbackResult.postValue(response.data)

                is ResultCallback.Error -> errorMessage.postValue(response.exception)

                is ResultCallback.AuthError -> authErrorResponse.postValue(response.error)

            }
            // Posted after every outcome, errors included, so the recognizer is told to stop once
            // each request finishes.
            _stopSttFlag.postValue(true)
        }
    }

    private fun createAnswerModel(result: String): ComprehensionAnswerRequestModel {
        // Stored so recheckChildAnswer can reuse exactly this text.
        _compResult.postValue(result)
        val userId = PrefsConfig.getLong("UserId")
        val bookId = bookResponseModel.book.bookId
        // Both the !! operators and the index can throw. A null data or questions gives
        // NullPointerException, and a questionIndex past the list end gives
        // IndexOutOfBoundsException.
        val questionId = questionResponse.data!!.questions!![questionIndex].bqid
        val chapterId = questionResponse.data!!.questions!![questionIndex].bookChapterId
        return ComprehensionAnswerRequestModel(
            userId, childId, bookId, chapterId, 0, questionId, result
        )
    }

    private var extraWords = ArrayList<String>()

    private fun generateWordsArray(bookInfoModel: BookInfoModel): Array<String> {
        // addAll appends, so each call adds the book words again. With 2 extra words and 3 parsed
        // book words, the array holds 5.
        extraWords.addAll(StringFormatUtil.parseWords(bookInfoModel.fullText))
        return extraWords.toTypedArray()
    }

    fun startSttService() {
        // Safe-call: before the loading coroutine assigns keenStt, starting and stopping are
        // no-ops.
        keenStt?.startSttService()
    }

    fun stopSttService() {
        keenStt?.stopSttService()
    }

    override fun onResults(isFinal: Boolean, results: String) {
        if (isFinal) {
            // With an empty buffer and results "the cat", this gives " the cat", which trims to
            // "the cat". A blank results string trims to empty and takes the no-audio branch.
            val sttResult = "$textBuffer $results"
            if (sttResult.trim().isEmpty()) {
                _stopSttFlag.postValue(true)
                // Show error message, no audio input
                _noAudioInput.postValue(true)
                return
            }

            Timber.e("COMPREHENSION  $sttResult")
            // checkChildAnswer launches its own viewModelScope request, and createAnswerModel only
            // uses postValue, so calling from this IO thread is allowed.
            CoroutineScope(Dispatchers.IO).launch {
                checkChildAnswer(createAnswerModel(sttResult.trim()))
            }
            textBuffer = ""
        } else {
            // Partial results are shown live but never submitted; only a final result triggers
            // checkChildAnswer.
            _compResult.postValue(results)
        }
    }
}
