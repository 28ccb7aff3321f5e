/*
 * Runs read-aloud tracking for one EPUB chapter. A BaseMode object turns recognizer text into
 * progress, and the ViewModel turns that progress into LiveData for the screen. Recognizer results
 * arrive through onResults and are handed to vttMode.handleResults; the mode answers through the
 * FlowListener callbacks, and those that touch highlight or dialog state are moved to the main
 * thread first. setChapterInfo builds the clickable chapter text that startReading copies, so it
 * must run first. A Handler timer speaks hints after silence, and repository calls for vocabulary,
 * logs and recordings run in viewModelScope.
 */
package com.garreno.readability.reading.epub

import android.app.Application
import android.graphics.Color
import android.os.Handler
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.comprehension.ComprehensionChatHelper
import com.garreno.readability.core.data.model.BookChapterModel
import com.garreno.readability.core.data.model.STTCompletedModel
import com.garreno.readability.core.data.model.WordReadingStatus
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.RefBookHomeRepository
import com.garreno.readability.infra.refactoredrepo.RefComprehensionRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.refactoredrepo.VocabularyRepository
import com.garreno.readability.reading.SimilarDictionaryUtils
import com.garreno.readability.reading.model.RecordingDataModel
import com.garreno.readability.reading.model.RecordingUrlModel
import com.garreno.readability.speech.stt.advanced.model.WrongWordsQueue
import com.garreno.readability.stt.model.CountType
import com.garreno.readability.stt.model.Word
import com.garreno.readability.stt.modes.BaseMode
import com.garreno.readability.stt.modes.KeenAdvancedMode
import com.garreno.readability.stt.modes.NewStandardMode
import com.garreno.readability.stt.services.KeenSTTService
import com.garreno.readability.ui.longclick.LongClickableSpan
import com.garreno.readability.ui.utils.StringFormatUtil
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.utils.SentryEventsHelper
import com.garreno.readability.vocabulary.VocabWordModel
import com.zenvovio.keenasr.KASRResult
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Receives callbacks from three sources: the reading mode (FlowListener), the speech service
 * (SpeechResultsListener) and the wrong-words queue limit.
 */
class EpubReadBookViewModel(application: Application) : AuthBaseAndroidViewModel(application),
    BaseMode.FlowListener, KeenSTTService.SpeechResultsListener, WrongWordsQueue.WrongWordsLimitListener {

    private val newWordsData by lazy {
        MutableLiveData<String>()
    }
    private val _currentWord = MutableLiveData<Int?>()
    val currentWord: LiveData<Int?> = _currentWord
    /**
     * Latest wrong-word list from the mode, stored only after it has been published through
     * underlineWords.
     */
    private var wrongWords = listOf<Pair<Word, Boolean>>()
    /**
     * Copy of the clickable chapter text that updateTextHighlight works on; startReading refreshes
     * it from clickableWordsSpan.
     */
    private var wrongWordsSpan: SpannableString? = null
    /**
     * Replaced as a whole when chapterFinished reports the final per-word status.
     */
    internal var wordReadingStatusList: ArrayList<WordReadingStatus> = arrayListOf()
    /**
     * Captured in chapterFinished and later sent by postLogData under the key "logtextext".
     */
    private var logText = ""

    private val _wrongWordsList = MutableLiveData<List<Pair<Word, Boolean>>?>()
    val wrongWordsList: LiveData<List<Pair<Word, Boolean>>?> = _wrongWordsList

    private val _isSTTCompleted = MutableLiveData<STTCompletedModel?>()
    val isSTTCompleted: LiveData<STTCompletedModel?> = _isSTTCompleted

    private var bookId = 0
    private var childId = 0

    /**
     * Reads a per-child timeout, so childId must be set first; setChapterInfo sets it just before
     * calling this.
     */
    fun updateAudioTimeoutValue() {
        audioTimeout = PrefsConfig.getAudioTimeoutValue(childId)
    }

    private val _trackingText = MutableLiveData<Pair<Int, Int>?>()
    val trackingText: LiveData<Pair<Int, Int>?> = _trackingText

    /**
     * Highlight bounds within the current chapter; updateTextHighlight only replaces them with
     * larger values, and only resetHighlightIndexes sets them back to 0.
     */
    private var highlightStart = 0
    private var highlightEnd = 0

    internal var vttMode: BaseMode = KeenAdvancedMode(this, true)
    /**
     * Read once from the default mode at construction, so a later setVttMode does not change this
     * limit.
     */
    private var repeatsNumber = vttMode.getRepeatsNumber()
    private var notSpokenWord = ""
    /**
     * Milliseconds of silence before speechObserver fires; 6000 is used until
     * updateAudioTimeoutValue runs.
     */
    private var audioTimeout = 6000
    /**
     * Counts how many hints in a row were given for the same notSpokenWord.
     */
    private var speakWordCounter = 0

    internal val wordToAdd = MutableLiveData<Pair<String?, String>>()
    internal val skippedWordToAdd = MutableLiveData<Pair<String?, String>>()
    internal val counterChangedPair = MutableLiveData<Pair<Int, CountType>?>()
    internal val skipTriesCounter = MutableLiveData<Int?>()
    val errorMessage by lazy { MutableLiveData<ResponseError?>() }
    val logData by lazy { MutableLiveData<Any?>() }
    val vocabWord by lazy { MutableLiveData<Any?>() }

    private val _keenStt = MutableLiveData<KeenSTTService?>()
    val keenStt: LiveData<KeenSTTService?> = _keenStt

    private val _showLoader = MutableLiveData<Boolean?>()
    val showLoader: LiveData<Boolean?> = _showLoader

    private val _hideLoader = MutableLiveData<Boolean?>()
    val hideLoader: LiveData<Boolean?> = _hideLoader

    private val _speechInitialized = MutableLiveData<Boolean>()
    val speechInitialized: LiveData<Boolean> = _speechInitialized

    private val _results = MutableLiveData<String>()
    val results: LiveData<String> = _results

    val recognizerLogFlow = MutableStateFlow<String>("")

    private var keenJob: Job? = null
    internal var isInitializing = false

    internal var chapterText = ""

    private fun resetPartialResult() {
        vttMode.resetPartialResult()
    }

    /**
     * readingMode 0 selects NewStandardMode, with accuracy mode on only when accuracy > 0; null or
     * any other value selects KeenAdvancedMode. For example setVttMode(0, 0) gives standard mode
     * with accuracy off.
     */
    internal fun setVttMode(readingMode: Int?, accuracy: Int) {
        if (readingMode == 0) {
            vttMode = NewStandardMode(this)
            vttMode.setAccuracyMode(accuracy > 0)
        } else {
            vttMode = KeenAdvancedMode(this, true)
        }
    }

    override fun onVoiceInput() {
        notSpokenWord = ""
    }

    override fun updateHighlight(start: Int, end: Int) {
        // Mode callbacks may arrive off the main thread, and updateTextHighlight sets
        // LiveData.value, which must happen on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            updateTextHighlight(start, end)
        }
    }

    override fun updateWrongWordsList(wordList: List<Pair<Word, Boolean>>) {
        CoroutineScope(Dispatchers.Main).launch {
            underlineWords(wordList)
            wrongWords = wordList
        }
    }

    override fun chapterFinished(
        sttCompletedModel: STTCompletedModel,
        logText: String,
        wordReadingStatusList: ArrayList<WordReadingStatus>
    ) {
        // Switches to the main thread because _isSTTCompleted is set with .value, which requires
        // it.
        CoroutineScope(Dispatchers.Main).launch {
            this@EpubReadBookViewModel.wordReadingStatusList = wordReadingStatusList
            this@EpubReadBookViewModel.logText = logText
            _isSTTCompleted.value = sttCompletedModel
            // Passing the text length as both bounds leaves start equal to end, so tracking moves
            // to the chapter end and no range is highlighted.
            updateTextHighlight(chapterText.length, chapterText.length)
        }
    }

    private val _showDialog = MutableLiveData<Pair<Boolean, Boolean>?>()
    internal val showDialog = _showDialog

    override fun onIdle(noSound: Boolean) {
        // Clearing the word restarts the hint counter in speechObserver at 1 after the idle
        // dialog.
        notSpokenWord = ""
        CoroutineScope(Dispatchers.Main).launch {
            _showDialog.value = Pair(first = true, second = noSound)
        }

    }

    override fun repeatCurrentWord() {
        CoroutineScope(Dispatchers.Main).launch {
            speakCurrentWord(vttMode.currentWord, true)
        }
    }

    override fun highlightWord(positionIndex: Int) {
        // postValue is used because the mode may call this from a background thread.
        _currentWord.postValue(positionIndex)
    }

    override fun advance(spoken: String?, event: String) {
        // Only the exact event "skipped" goes to skippedWordToAdd; every other event goes to
        // wordToAdd.
        if (event == "skipped") {
            skippedWordToAdd.postValue(Pair(spoken, event))
        } else {
            wordToAdd.postValue(Pair(spoken, event))
        }
    }

    override fun onCountersChanged(counterValue: Int, counterType: CountType) {
        // SKIP_TRIES has its own LiveData; every other type, including the HINT counts sent by
        // speechObserver, goes to counterChangedPair.
        if (counterType == CountType.SKIP_TRIES) {
            skipTriesCounter.postValue(counterValue)
        } else {
            counterChangedPair.postValue(Pair(counterValue, counterType))
        }
    }

    override fun newWords(newWords: String) {
        newWordsData.postValue(newWords)
    }

    internal fun setChapterInfo(bookModel: BookResponseModel, chapterContent: String, reader: Reader) {
        // A null reader chid gives childId 0.
        childId = reader.chid?.toInt() ?: 0
        updateAudioTimeoutValue()
        bookId = bookModel.book.bookId.toInt()
        vttMode.resetCounters()
        // Curly apostrophes become straight ones before parsing, so the split words and the
        // clickable spans both use the same text.
        chapterText = chapterContent.replace("’", "'")
        val epubWord = StringFormatUtil.parseSentenceEpub(chapterText)
        val parseWord = StringFormatUtil.parseWords(bookModel.bookChapter.optionalWords, true) as ArrayList<String>
        val similarDictionary = SimilarDictionaryUtils.createDictionary(bookModel.epub?.ePubSoundEx?.soundExList)
        vttMode.updateChapterText(chapterText, epubWord, parseWord, similarDictionary)
        // Reads allWordsText only after updateChapterText has received the new chapter.
        prepareClickableWords(chapterText, vttMode.allWordsText)
        updateTextHighlight(0, 0)
    }

    private fun updateTextHighlight(start: Int, end: Int) {
        // Either bound growing replaces both. Starting from stored (10,15), a call with (8,20)
        // stores (8,20), while a later call with (5,12) keeps (8,20) and posts it again.
        if (start > highlightStart || end > highlightEnd) {
            highlightStart = start
            highlightEnd = end
        }
        val spannableString = SpannableString(wrongWordsSpan)

        // An empty stored range posts the arguments rather than the stored bounds, for example
        // (0,0) from setChapterInfo.
        if (highlightStart == highlightEnd) {
            _trackingText.value = Pair(start, end)
            return
        }
        ViewUtils.setSpanBackground(spannableString, highlightStart, highlightEnd)
        _trackingText.value = Pair(highlightStart, highlightEnd)
    }

    private val _speakWrongWord = MutableLiveData<Pair<String, Boolean>>()
    /**
     * The Boolean is true only for repeatCurrentWord; word taps and silence hints pass false.
     */
    val speakCorrectWord: LiveData<Pair<String, Boolean>> = _speakWrongWord


    internal fun speakCurrentWord(currentWord: String, repeat: Boolean = false) {
        _speakWrongWord.value = Pair(currentWord, repeat)
    }

    /**
     * Needed between passes because updateTextHighlight never moves the bounds backwards.
     */
    fun resetHighlightIndexes() {
        highlightStart = 0
        highlightEnd = 0
        _trackingText.value = Pair(highlightStart, highlightEnd)
    }

    /**
     * The word is lowercased with the default locale before lookup. Success and SuccessBase both
     * publish the data, and any other result is dropped.
     */
    fun getVocabWord(word: String, bookId: Int) {
        val map = hashMapOf<String, Any?>()
        map["word"] = word.lowercase(Locale.getDefault())
        map["bid"] = bookId
        viewModelScope.launch {
            when (val response = VocabularyRepository.getWord(map)) {
                is ResultCallback.Success -> {
                    vocabWord.postValue(response.data)
                }
                is ResultCallback.SuccessBase -> {
                    vocabWord.postValue(response.data)
                }
                else -> {}
            }
        }
    }

    /**
     * Uses the childId and bookId stored by setChapterInfo, and the repository result is not read.
     */
    fun addWordToVocab(vocabWord: VocabWordModel) {
        val map = hashMapOf<String, Any?>()
        map["word"] = vocabWord.word
        map["chid"] = childId
        map["bid"] = bookId
        viewModelScope.launch {
            VocabularyRepository.addUpdateWord(map)
        }
    }

    /**
     * A Handler made with no Looper argument is bound to the looper of the thread that creates the
     * ViewModel, so speechObserver runs on that thread.
     */
    private val speechHandler = Handler()

    // Repeats the current word after a silence; after too many repeats shows the pop-up instead
    private val speechObserver = Runnable {
        // Returning before resetSpeechObserver leaves the timer disarmed, so hints stop once no
        // word is current.
        if (vttMode.currentWord.isEmpty()) return@Runnable
        // Re-arms first so the next hint fires one audioTimeout later. With repeatsNumber 2,
        // silent timeouts give counts 1 and 2 (word spoken each time), then 3 > 2 shows the pop-up
        // and clears notSpokenWord.
        resetSpeechObserver()
        if (notSpokenWord.equals(vttMode.currentWord, true)) {
            speakWordCounter++
            onCountersChanged(speakWordCounter, CountType.HINT)
        } else {
            speakWordCounter = 1
            notSpokenWord = vttMode.currentWord
            onCountersChanged(speakWordCounter, CountType.HINT)
        }
        if (speakWordCounter > repeatsNumber) {
            notSpokenWord = ""
            vttMode.showPopUpAndReset(true)
        } else speakCurrentWord(vttMode.currentWord, false)
    }

    fun startSpeechObserver() {
        resetSpeechObserver()
    }

    fun stopSpeechObserver() {
        speechHandler.removeCallbacks(speechObserver)
    }

    /**
     * Cancels any pending run before posting, so only one hint is ever queued; onResults calls
     * this so recognized speech pushes the hint back by audioTimeout.
     */
    fun resetSpeechObserver() {
        stopSpeechObserver()
        speechHandler.postDelayed(speechObserver, audioTimeout.toLong())
    }

    /**
     * Each word is searched case-insensitively from just after the previous match, so repeats map
     * to successive occurrences. In "The cat and the dog", the last "the" is found at 12, not 0,
     * because its search starts at 11. A word that is not found gives -1, so the next search
     * starts at word.length - 1.
     */
    private fun prepareClickableWords(chapterContent: String, allWords: ArrayList<String>) {
        val spannableString = SpannableString(chapterContent)
        var linkStartIndex = 0

        for (word in allWords) {
            val wordIndex = chapterContent.indexOf(word, linkStartIndex, true)
            linkStartIndex = wordIndex + word.length

            if (wordIndex >= 0) {
                val clickableSpan =
                    object : LongClickableSpan() {
                        // A long press and a double tap both look the word up; a single tap speaks
                        // it and marks it instead.
                        override fun onLongClick() {
                            getVocabWord(word, bookId)
                        }

                        override fun onDoubleClick() {
                            getVocabWord(word, bookId)
                        }

                        override fun onClick(widget: View) {
                            speakCurrentWord(word, false)
                            setSpeakTextBackground(wordIndex, word)
                        }

                        // The empty body leaves the paint unchanged, so the words are not drawn in
                        // link style.
                        override fun updateDrawState(ds: TextPaint) {
                        }
                    }

                spannableString.setSpan(
                    clickableSpan, wordIndex, linkStartIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        // Two copies are kept: clickableWordsSpan stays as the unmarked base, and wrongWordsSpan
        // is the copy that reading works on.
        clickableWordsSpan = SpannableString(spannableString)
        wrongWordsSpan = SpannableString(spannableString)
    }

    private var clickableWordsSpan: SpannableString? = null

    private fun underlineWords(wordsList: List<Pair<Word, Boolean>>, withoutUpdate: Boolean = false) {
        // With withoutUpdate true nothing is published, and the caller still stores the list.
        if (withoutUpdate) return

        _wrongWordsList.value = wordsList
    }

    internal fun setSpeakTextBackground(startIndex: Int, word: String) {
        // Each call starts from the unmarked clickable text, so emphasis from an earlier tap does
        // not build up.
        val span: Spannable = SpannableString(clickableWordsSpan)
        span.setSpan(
            RelativeSizeSpan(1.2f), startIndex, startIndex + word.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Marks the word with key "annotation" and value "roundedBig", which a renderer can look
        // up to draw the rounded background.
        span.setSpan(
            Annotation("annotation", "roundedBig"), startIndex,
            startIndex + word.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        span.setSpan(
            ForegroundColorSpan(Color.BLACK), startIndex, startIndex + word.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    fun postLogData(requestMap: HashMap<String, Any?>) {
        // Adds the chapter log to the caller's own map before the upload.
        requestMap["logtextext"] = logText
        viewModelScope.launch {
            // The generic cast is unchecked at run time, so values in the map are not checked for
            // null here. Each of the four result types goes to its own LiveData.
            when (val response = RefBookHomeRepository.uploadLogData(requestMap as HashMap<String, Any>)) {
                is ResultCallback.Success -> {
                    logData.postValue(response.data)
                }
                is ResultCallback.SuccessBase -> {
                    logData.postValue(response.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(response.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(response.error)
                }
            }
        }
    }

    internal fun startReading() {
        // Copies the base text that setChapterInfo built through prepareClickableWords, so that
        // call must come first.
        wrongWordsSpan = SpannableString(clickableWordsSpan)
        vttMode.startReading()
    }

    override fun wrongWordsLimitAchieved() {
        // Sets .value directly, so this callback must arrive on the main thread.
        _showDialog.value = Pair(true, false)
    }

    internal fun initKeenStt(pagesInfo: ArrayList<String>, currentPageNumber: Int) {
        // Blocks a second load while one is running; the flag is cleared only by speechInitialized
        // or speechInitializationFailed.
        if (isInitializing) {
            return
        }

        isInitializing = true
        // Adding a new Job() means this coroutine is not a child of viewModelScope's job, so
        // keenJob.cancel() in stopKeenInitialization is what stops it.
        keenJob = viewModelScope.launch(Job() + Dispatchers.IO) {
            val sttService = KeenSTTService.getInstance()
            sttService?.loadGraph(getApplication<Application>(), this@EpubReadBookViewModel, pagesInfo.toTypedArray(), bookId, currentPageNumber)
            // getInstance may return null, in which case loadGraph is skipped, null is posted and
            // speechInitialized is still posted as true.
            _keenStt.postValue(sttService)
            _speechInitialized.postValue(true)
        }
    }

    internal fun stopKeenInitialization() {
        // Posts success and calls speechInitialized so the flag clears and the loader hides before
        // the job is cancelled.
        _speechInitialized.postValue(true)
        speechInitialized()
        keenJob?.cancel()
    }

    override fun onResultWithAccuracy(result: KASRResult) {}

    override fun getResultAccuracy() {}

    override fun sentenceFinished() {}

    override fun stopMic() {}

    override fun onNewRecognizerLog(logText: String) {
        viewModelScope.launch {
            // recognizerLogFlow is a StateFlow, so an entry equal to the current value is not
            // delivered again.
            recognizerLogFlow.emit(logText)
        }
    }

    override fun onResults(isFinal: Boolean, text: String) {
        // Every partial or final result restarts the silence timer before the mode processes the
        // text.
        _results.postValue(text)

        resetSpeechObserver()

        vttMode.handleResults(text, isFinal)
    }

    override fun addWordToQueue(mWordInfo: Word, isBeginning: Boolean, fullPhrase: String) {}

    override fun printLogs(log: String, logIndex: Int) {}

    override fun speechInitializing() {
        _showLoader.postValue(true)
    }

    override fun speechInitialized() {
        viewModelScope.launch {
            isInitializing = false
            _hideLoader.postValue(true)
        }
    }

    override fun speechInitializationFailed(error: String) {
        // Clearing the flag and posting false lets a later initKeenStt call try again.
        isInitializing = false
        SentryEventsHelper.postEvent(bookId.toString(), "epub_page")
        _speechInitialized.postValue(false)
    }

    override fun recognizerWasStopped() {
        resetPartialResult()
    }

    fun uploadRecording(sessionId: String, book: BookChapterModel, currentWord: String? = null) {
        // Returns without uploading when there is no last recording. The file name is
        // "Android.wav", or "Android_<word>.wav" when a word is given.
        val recordingFile = ComprehensionChatHelper.getLastRecording() ?: return
        val recordingDataModel = RecordingDataModel(readingSessionId = sessionId, filename = "${if (currentWord == null) "Android" else "Android_$currentWord"}.wav", bookId = book.bookId.toString(), pageId = book.bookChapterId.toString())
        getUploadUrl(recordingDataModel, recordingFile)
    }

    private fun getUploadUrl(recordingDataModel: RecordingDataModel, file: File) {
        viewModelScope.launch {
            // Only a Success result leads to the file upload; other results end the chain without
            // uploading.
            when (val response = RefComprehensionRepository.getUploadUrl(recordingDataModel)) {
                is ResultCallback.Success -> {
                    uploadRecordingFile(response.data as RecordingUrlModel, file)
                }
                else -> {}
            }
        }
    }

    fun uploadRecordingFile(recordUrlModel: RecordingUrlModel, file: File) {
        viewModelScope.launch {
            // Puts the file at the URL returned by getUploadUrl, and the result is not read.
            RefComprehensionRepository.uploadRecording(recordUrlModel.url, file)
        }
    }
}
