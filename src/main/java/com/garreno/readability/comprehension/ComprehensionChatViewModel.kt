/*
 * Runs a spoken comprehension chat over a book's questions. Each question becomes a chat body, and
 * its opening messages go into a Compose state list. TTSService reads the last assistant message
 * aloud, and when speech ends the recorder starts. A 5-second timer or the send action stops
 * recording and sends the audio to speech-to-text; a non-empty transcript is published as the
 * user's message, and the question's chat is posted for an assistant reply, which is published and
 * read in turn. Messages and loading placeholders enter the lists only when the UI passes them
 * back. After the last completed question the whole chat is posted as history and rewards are
 * fetched.
 */
package com.garreno.readability.comprehension

import android.app.Application
import android.os.Handler
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.comprehension.model.ComprehensionHistoryRequestModel
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.infra.refactoredrepo.RefComprehensionRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.refactoredrepo.StarsAndBadgesRepository
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionData
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionResponse
import com.garreno.readability.reading.congrats.BookActionRequest
import com.garreno.readability.reading.congrats.BookActionResponse
import com.garreno.readability.reading.congrats.BookActionResponseModel
import com.garreno.readability.stt.services.TTSService
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Receives TTSService callbacks through textCompleted and speechWasStopped. initData must run
 * before anything else, because most state is lateinit and is set only there.
 */
class ComprehensionChatViewModel(application: Application) :
    AndroidViewModel(application),
    TTSService.TextToSpeechListener {
    private lateinit var bookResponseModel: BookResponseModel
    private lateinit var currentQuestionBody: ComprehensionChatBodyModel
    /**
     * Indexes both questionsList and questionResponse's questions, which are built in the same
     * order.
     */
    private var questionIndex = 0
    private var currentQuestionId = 0L
    /**
     * Set from each reply's completed flag and read when speech ends; goToNextQuestion clears it.
     */
    private var isCurrentQuestionCompleted = false
    private  var childId:Long = 0
    /**
     * The list returned by the current body's chatMessages; every chat request sends this list as
     * its history.
     */
    private lateinit var currentQuestionChat: ArrayList<ChatMessage>

    // region inits
    private lateinit var questionResponse: ComprehensionQuestionResponse
    private lateinit var questionsList: ArrayList<ComprehensionChatBodyModel>

    //endregion

    // region TTS service
    private val ttsService = TTSService(application, this, true)
    /**
     * True while nothing is being spoken; startSttService will not open the mic until it is true.
     */
    private val _isTTSCompleted = MutableStateFlow(true)
    val isTTSCompleted: StateFlow<Boolean> = _isTTSCompleted
    /**
     * Becomes true once history posting starts; after that the speech callbacks return early and
     * startTTS leaves isTTSCompleted alone.
     */
    private val _isCompDone = MutableLiveData(false)
    val isCompDone: LiveData<Boolean> = _isCompDone

    /**
     * Placeholders are only published here; they reach the visible list through
     * addLoadingMessageToUI, and removeLastItem later takes them out.
     */
    private val _newLoadingMessage = MutableLiveData<ChatMessage>()
    val newLoadingMessage: LiveData<ChatMessage> = _newLoadingMessage

    private val _newMessage = MutableLiveData<ChatMessage>()
    val newMessage: LiveData<ChatMessage> = _newMessage

    // endregion

    // region Audio service
    private val audioService = AudioService3("${application.externalCacheDir?.absolutePath}/")

    private val _micEnabled = MutableStateFlow(false)
    val micEnabled: MutableStateFlow<Boolean> = _micEnabled
     private val mContext: Application = application
    // endregion

    // region Request state
    val chatErrorMessage by lazy { MutableLiveData<ResponseError>() }
    val speechErrorMessage by lazy { MutableLiveData<ResponseError>() }
    private val _isLoading  = MutableStateFlow(false)
    val isLoading: MutableStateFlow<Boolean> = _isLoading
    private val _showVersionDialog = MutableLiveData(false)
    val showVersionDialog: LiveData<Boolean> = _showVersionDialog
    // endregion

    // region UI State - The source of UI truth is a mutable list

    private val _uiState = mutableStateListOf<ChatMessage>()
    val uiState: SnapshotStateList<ChatMessage> = _uiState
    /**
     * Emits a copy of the visible list on every snapshot change, starting at once in
     * viewModelScope.
     */
    val messages: StateFlow<List<ChatMessage>> =
        snapshotFlow { _uiState.toList() }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // endregion UI State
    private var ttsOnClick = false

    fun initData(bookResponseModel: BookResponseModel, questionResponse: ComprehensionQuestionResponse, childId: Long){
        this.bookResponseModel = bookResponseModel
        this.questionResponse = questionResponse
        this.childId = childId
        initQuestionsList()
    }

    /**
     * The first question is built with hint mode on and every later one with it off. Each question
     * needs an answer detail at index 0 that is an AnswerDetailsModel, or the index or cast
     * throws.
     */
    private fun initQuestionsList() {
        questionsList = arrayListOf()
        var hintMode = true
        questionResponse.data?.questions?.forEach {
            val model = ComprehensionChatHelper.initChatModel(
                it.mainAnswer,
                (it.answerDetails[0] as ComprehensionQuestionData.AnswerDetailsModel).scope,
                it.question,
                hintMode
            )
            questionsList.add(model)
            hintMode = false
        }
        doCurrentQuestionInit()
        startFlow()
    }

    /**
     * When the index is already past the list this advances instead, which ends the chat;
     * otherwise it points the body, chat and question id at questionIndex.
     */
    private fun doCurrentQuestionInit() {
        if (questionIndex >= questionsList.size) {
            goToNextQuestion()
            return
        }
        currentQuestionBody = questionsList[questionIndex]
        currentQuestionChat = currentQuestionBody.chatMessages
        currentQuestionId = questionResponse.data!!.questions!![questionIndex].bqid
    }

    /**
     * Rebuilds from the stored response without resetting questionIndex or clearing the visible
     * list, so the current question's opening messages are appended again.
     */
    fun init(){
        initQuestionsList()
    }

    // region main flow
    private fun startFlow() {
        // Appends, so earlier questions' messages stay visible.
        _uiState.addAll(currentQuestionChat)
        // add the first chat item title and question item
        startReadingLastMessage()
    }

    fun readLastMessage(){
        startReadingLastMessage()
    }

    private fun addLoadingMessage(isReader: Boolean){
        val message = ChatMessage(if (isReader) "user" else "assistant","", true)
        _newLoadingMessage.value = message
    }

    fun addLoadingMessageToUI(message: ChatMessage){
        _uiState.add(message)
    }

    /**
     * Speaks the current chat's last message only when it is from the assistant; with a user
     * message last, nothing is spoken.
     */
    private fun startReadingLastMessage(startOnClick: Boolean = false) {
        ttsOnClick = startOnClick
        val lastMessage = currentQuestionChat.last()
        if(lastMessage.role == "assistant")
            startTTS(lastMessage.content)
    }

    private fun addMessage(message: ChatMessage) {
        _newMessage.value = message
    }

    /**
     * Adds to both the visible list and the question's chat, unlike placeholders and the apology,
     * which stay out of what is sent to the server.
     */
    fun addMessageToUI(message: ChatMessage) {
        _uiState.add(message)
        currentQuestionChat.add(message)
    }

    /**
     * Publishes an assistant-side placeholder, which handleChatResponse removes, then sends the
     * correct answer, the hint and the chat so far.
     */
    private fun postCompResponse() {
        _isLoading.value = true
        val body = ComprehensionChatBodyModel(
            currentQuestionBody.correctAnswer,
            currentQuestionBody.hint,
            currentQuestionChat
        )
        addLoadingMessage(false)
        makeCompChatRequest(body, null)
    }

    /**
     * Resends the same chat without publishing another placeholder.
     */
    fun repeatCompChatRequest() {
        val body = ComprehensionChatBodyModel(
            currentQuestionBody.correctAnswer,
            currentQuestionBody.hint,
            currentQuestionChat
        )
        makeCompChatRequest(body, null)
    }
    private var numberOfRequestTries = 0

    /**
     * "No internet" reports through chatErrorMessage and resets the counter. Otherwise each
     * attempt raises the counter: the first call makes it 1, the retry after a failure makes it 2,
     * and a second failure makes it 3, which exceeds 2 and shows the version dialog instead of a
     * third request. Other non-success results retry with no error.
     */
    fun makeCompChatRequest(chatBody: ComprehensionChatBodyModel, exception: ResponseError?) {
        if (exception?.errorMessage=="No internet") {
            chatErrorMessage.postValue(exception)
            numberOfRequestTries = 0
            return
        }

        // if retried more than 2 times show popup
        if (++numberOfRequestTries > 2) {
            showChangeVersionDialog()
            numberOfRequestTries = 0
            return
        }
        viewModelScope.launch {
            when (val response = RefComprehensionRepository.postAnswerGPT(chatBody)) {
                is ResultCallback.Error -> {
                    makeCompChatRequest(chatBody, response.exception)
                }

                is ResultCallback.Success -> handleChatResponse(response.data)

                is ResultCallback.SuccessBase -> handleChatResponse(response.data)
                else -> makeCompChatRequest(chatBody, null)
            }
        }
    }

    private fun showChangeVersionDialog() {
        _showVersionDialog.value = true
    }

    /**
     * Removes the newest visible entry, which callers expect to be their placeholder; it throws on
     * an empty list.
     */
    fun removeLastItem() {
        _uiState.removeLast()
    }

    /**
     * Reads the fixed file audiorecord2.wav from the external cache directory, the directory given
     * to AudioService3, and publishes a user-side placeholder meanwhile.
     */
    private fun convertSpeechToText() {
        _isLoading.value = true
        val file = File(mContext.externalCacheDir?.absolutePath, "audiorecord2.wav")
        addLoadingMessage(true)
        Timber.e("okhttp " + file.extension)
        makeSpeechRequest(file, null)
    }

    /**
     * Set only when a speech request fails for lack of internet, so repeatSpeechRequest can resend
     * that recording.
     */
    private var lastAudioFile: File? = null
    /**
     * Without a saved recording, it drops the last visible entry and tries to record again, which
     * still needs speech finished and nothing loading.
     */
    fun repeatSpeechRequest() {
        if (lastAudioFile == null) {
            removeLastItem()
            startSttService()
        } else {
            makeSpeechRequest(lastAudioFile!!, null)
        }
    }

    /**
     * Follows the retry rule of makeCompChatRequest and shares its counter. The request carries
     * the recording, the book id and the current question's bqid. Any other non-success result
     * clears loading and removes the placeholder without retrying.
     */
    fun makeSpeechRequest(audioFile: File, exception: ResponseError?) {
        if (exception?.errorMessage=="No internet") {
            lastAudioFile = audioFile
            speechErrorMessage.postValue(exception)
            numberOfRequestTries = 0
            return
        }
        // if retried more than 2 times show popup
        if (++numberOfRequestTries > 2) {
            showChangeVersionDialog()
            numberOfRequestTries = 0
            return
        }
        viewModelScope.launch {
            val model = ComprehensionGptRequestModel(
                audioFile,
                bookResponseModel.book.bookId.toString(),
                currentQuestionId.toString()
            )
            when (val response = RefComprehensionRepository.speechToTextRequest(model)) {
                is ResultCallback.Error -> {
                    makeSpeechRequest(audioFile, response.exception)
                }

                is ResultCallback.Success -> handleSpeechToTextResponse(response.data)

                is ResultCallback.SuccessBase -> handleSpeechToTextResponse(response.data)

                else -> {
                    _isLoading.value = false
                    removeLastItem()
                }
            }
        }
    }

    // endregion

    // region Response Handler
    /*****************************
     * Handler START
     ***********************/
    fun handleSpeechToTextResponse(journeyModel: Any?) {
        // Resets the shared counter and removes the user-side placeholder before checking the
        // result.
        numberOfRequestTries = 0
        removeLastItem()
        if (journeyModel is ComprehensionGptResponseModel && journeyModel.audioText.isNotEmpty()) {
            addMessage(ChatMessage("user", journeyModel.audioText, false))
            postCompResponse()
        } else {
            // An empty or unexpected transcription does not reach the chat request. The apology is
            // shown and spoken but kept out of the question's chat, and when it finishes the mic
            // opens again.
            _isLoading.value = false
            val apology = ChatMessage("assistant", "Sorry, I couldn't hear you clearly. Can you please speak again?")
            _uiState.add(apology)
            startTTS(apology.content)
        }

    }

    /**
     * A reply of another type only clears the placeholder and the loading flag; nothing is
     * published or spoken.
     */
    fun handleChatResponse(chatModel: Any?) {
        numberOfRequestTries = 0
        removeLastItem()
        _isLoading.value = false
        if (chatModel !is ComprehensionChatResponseModel) return
        // Only the returned chat's last message is published. The read that follows takes
        // currentQuestionChat's last entry, so the reply is spoken only if addMessageToUI has
        // already added it.
        addMessage(chatModel.chatMessages.last())
        startReadingLastMessage()
        // Stored after speech is started; the speech-end callbacks read it to decide whether to
        // advance.
        isCurrentQuestionCompleted = chatModel.completed
    }

    /***************************
     * Handler END
     ***********************/
    // endregion

    internal fun stopTTS() {
        ttsService.stopTTS()
    }

    fun disableComprehensionVoice(){
        ttsService.setComprehensionMode(false)
    }

    val actionResponse by lazy { MutableLiveData<Any>() }

    /**
     * Resets the shared counter. Both error kinds post a zero response so that observers still
     * receive a value.
     */
    fun getActionRewards(bookId: Long, childId: Long){
        numberOfRequestTries = 0
        val request = BookActionRequest("comprehension", childId.toInt(), bookId.toInt())

        viewModelScope.launch {
            when (val response = StarsAndBadgesRepository.getBookActionRewards(request)) {
                is ResultCallback.AuthError -> {
                    actionResponse.postValue(BookActionResponse(BookActionResponseModel(0, null, null)))
                }

                is ResultCallback.Error -> actionResponse.postValue(BookActionResponse(BookActionResponseModel(0, null, null)))

                is ResultCallback.Success -> actionResponse.postValue(response.data)

                is ResultCallback.SuccessBase -> actionResponse.postValue(response.data)
            }
        }
    }

    /**
     * Recording and its timer are stopped before speaking begins.
     */
    internal fun startTTS(text: String) {
        if(_isCompDone.value != true)
        _isTTSCompleted.value = false
        forceStopService()
        ttsService.speakSequence(text)
    }

    /**
     * Opens the mic only after speech has finished and no request is loading, and arms the
     * auto-send timer.
     */
    fun startSttService() {
        if (isTTSCompleted.value && !_isLoading.value) {
            stopTTS()
            audioService.onRecord(true)
            _micEnabled.value = true
            startSpeechObserver()
        }
    }

    /** The bottom bar's send: stops the recording and sends it to speech-to-text. */
    fun sendMessage() {
        stopSttService()
    }

    /**
     * Both the timer and sendMessage end here: recording stops, then the audio is sent for
     * transcription.
     */
    fun stopSttService() {
        forceStopService()
        convertSpeechToText()
    }

    private fun forceStopService() {
        audioService.onRecord(false)
        _micEnabled.value = false
        stopSpeechObserver()
    }

    /**
     * A completed question advances; otherwise the mic opens unless ttsOnClick is set.
     */
    override fun textCompleted() {
        if (_isCompDone.value == true) return
        _isTTSCompleted.value = true
        if (isCurrentQuestionCompleted) {
            goToNextQuestion()
        } else {
            if (ttsOnClick)
                return
            startSttService()
        }
    }

    /**
     * Past the last question the history is posted; otherwise the next question starts after 500
     * ms.
     */
    private fun goToNextQuestion() {
        isCurrentQuestionCompleted = false
        questionIndex++
        if (questionIndex > questionsList.lastIndex) {
            postChatHistory()
        }else{
            viewModelScope.launch {
                delay(500)
                doCurrentQuestionInit()
                startFlow()
            }
        }
    }
    /**
     * Error and AuthError call this again at once. The counter reaching 4 skips the post and
     * fetches rewards, so with the counter at 0 on entry there are at most three posts.
     */
    fun postChatHistory(){
        val bookId = bookResponseModel.book.bookId
        _isCompDone.postValue(true)
        _isLoading.value = true
        if (++numberOfRequestTries > 3) {
            getActionRewards(bookId, childId)
            numberOfRequestTries = 0
            return
        }
        // The history is the string form of a copy of every visible message, including any
        // placeholders or apologies still shown; questionIndex, now past the last question, fills
        // both middle arguments.
        val chatHistory = ArrayList(uiState).toString()
        val historyRequestModel = ComprehensionHistoryRequestModel(childId.toInt(),bookId.toInt(), questionIndex, questionIndex, chatHistory)

        viewModelScope.launch {
            when (val response = RefComprehensionRepository.postChatHistory(historyRequestModel)) {
                is ResultCallback.Error -> postChatHistory()
                is ResultCallback.Success -> getActionRewards(bookId, childId)
                is ResultCallback.SuccessBase -> getActionRewards(bookId, childId)
                is ResultCallback.AuthError -> { postChatHistory() }
            }
        }
    }

    /**
     * Unlike textCompleted, this never opens the mic; it only advances a completed question.
     */
    override fun speechWasStopped() {
        if (_isCompDone.value == true) return
        _isTTSCompleted.value = true
        if (isCurrentQuestionCompleted) {
            goToNextQuestion()
        }
    }

    /**
     * startSpeechObserver removes any pending run of this runnable first, so only one timer is
     * ever armed.
     */
    private val speechHandler = Handler()
    private val speechObserver = Runnable() {
        stopSttService()
        stopSpeechObserver()
    }

    private fun startSpeechObserver() {
        stopSpeechObserver()
        // 5000 ms after the mic opens, the recording is stopped and sent.
        speechHandler.postDelayed(speechObserver, 5000)
    }

    fun stopSpeechObserver() {
        speechHandler.removeCallbacks(speechObserver)
    }

    /**
     * Stops speech, recording and the pending auto-send timer together.
     */
    fun stopServices() {
        ttsService.stopTTS()
        forceStopService()
    }

}
