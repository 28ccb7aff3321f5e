/*
 * Runs the read-aloud screen for one book chapter. It picks a speech-matching mode, forwards that
 * mode's callbacks to LiveData, and builds the chapter text as layered spannables. The base layer
 * is clickableWordsSpan, which holds the tappable words. wrongWordsSpan is a copy of that base
 * with wrong-word annotations added by underlineWords. updateTextHighlight copies wrongWordsSpan
 * again and paints the reading-progress background before publishing it to trackingText.
 * setChapterInfo has to run first, because it fills the lateinit span fields that every other span
 * method reads. A Handler timer replays the current word after audioTimeout milliseconds without
 * voice input, and the class also makes repository calls for logs, vocabulary and recordings.
 */
package com.garreno.readability.reading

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
import com.garreno.readability.reading.model.ReadingLogModel
import com.garreno.readability.reading.model.RecordingDataModel
import com.garreno.readability.reading.model.RecordingUrlModel
import com.garreno.readability.speech.stt.advanced.model.WrongWordsQueue
import com.garreno.readability.stt.model.CountType
import com.garreno.readability.stt.model.Word
import com.garreno.readability.stt.modes.BaseMode
import com.garreno.readability.stt.modes.KeenAdvancedMode
import com.garreno.readability.stt.modes.NewStandardMode
import com.garreno.readability.stt.modes.SpellingAdvancedMode
import com.garreno.readability.stt.modes.SpellingBaseMode
import com.garreno.readability.stt.modes.SpellingStandardMode
import com.garreno.readability.ui.longclick.LongClickableSpan
import com.garreno.readability.ui.utils.StringFormatUtil
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.vocabulary.VocabWordModel
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class ReadBookViewModel(application: Application) : AuthBaseAndroidViewModel(application),
    BaseMode.FlowListener, WrongWordsQueue.WrongWordsLimitListener{

    /**
     * Delay in milliseconds before speechObserver fires. It stays 6000 until setChapterInfo or
     * updateAudioTimeoutValue loads the child's value from PrefsConfig.
     */
    private var audioTimeout = 6000
    private var bookId: Int = 0
    private var childId: Int = 0
    val newWordsData: MutableLiveData<String> by lazy { MutableLiveData<String>() }

    override fun newWords(newWords: String) {
        // postValue makes this callback usable from any thread.
        newWordsData.postValue(newWords)
    }

    /**
     * Annotation values written over words in underlineWords: this one when the pair's Boolean is
     * false, incompleteWordColorTag when it is true.
     */
    var wrongWordColorTag = "roundedYellow"
    var incompleteWordColorTag = "roundedYellowLight"

    private var chapterText: String = ""
    /**
     * Replaced wholesale by chapterFinished with the list the mode produced.
     */
    internal var wordReadingStatusList: ArrayList<WordReadingStatus> = arrayListOf()
    /**
     * Base layer holding only the clickable spans. Both the wrong-word layer and the tapped-word
     * highlight start from a copy of it.
     */
    private lateinit var clickableWordsSpan: SpannableString
    private lateinit var wrongWordsSpan: SpannableString
    /**
     * Kept so a colour change can redraw the same words without asking the mode again.
     */
    private var wrongWords: List<Pair<Word, Boolean>> = ArrayList()
    /**
     * An already posted speechObserver keeps its old delay; the new value applies from the next
     * resetSpeechObserver.
     */
    fun updateAudioTimeoutValue() {
        audioTimeout = PrefsConfig.getAudioTimeoutValue(childId)
    }

    fun updateWrongWordColor(colorTag: String) {
        // Skipping an unchanged tag avoids rebuilding and republishing the whole chapter span.
        if (colorTag == wrongWordColorTag) return
        wrongWordColorTag = colorTag
        underlineWords(wrongWords)
    }

    fun updateIncompleteWordColor(colorTag: String) {
        if (colorTag == incompleteWordColorTag) return
        // Unlike the wrong-word colour, nothing is redrawn here; the new tag is used on the next
        // underlineWords call.
        incompleteWordColorTag = colorTag
    }

    fun resetPartialResult() {
        vttMode.resetPartialResult()
    }


    private val _trackingText = MutableLiveData<Spannable>()
    val trackingText: LiveData<Spannable> = _trackingText


    private val _wordLog = MutableLiveData<Pair<String, Int>>()
    val wordLog: LiveData<Pair<String, Int>> = _wordLog

    private val _clickedText = MutableLiveData<Spannable>()
    val clickedText: LiveData<Spannable> = _clickedText


    private val _isSTTCompleted = MutableLiveData<STTCompletedModel>()
    val isSTTCompleted: LiveData<STTCompletedModel> = _isSTTCompleted

    private var logText: String = ""

    private val _speakWrongWord = MutableLiveData<Pair<String, Boolean>>()
    val speakCorrectWord: LiveData<Pair<String, Boolean>> = _speakWrongWord

    private val highlightedTextIndex = MutableLiveData<Int>()
    val highlightStartIndex: LiveData<Int> = highlightedTextIndex


    /**
     * The first value is true in every shown caller. The second is onIdle's noSound flag, or false
     * when the wrong-words limit is reached.
     */
    private val _showDialog = MutableLiveData<Pair<Boolean,Boolean>>()
    internal val showDialog: MutableLiveData<Pair<Boolean, Boolean>> = _showDialog

    private val _getResultAccuracy = MutableLiveData<Boolean>()
    internal val getResultAccuracy: MutableLiveData<Boolean> = _getResultAccuracy


    private var notSpokenWord = ""
    /**
     * Placeholder mode until setChapterInfo calls setVttMode.
     */
    internal var vttMode: BaseMode = SpellingAdvancedMode(this, true)
    /**
     * Read once from the initial mode at construction; setVttMode does not refresh it.
     */
    private var repeatsNumber = vttMode.getRepeatsNumber()
    /**
     * These only move forward inside updateTextHighlight; resetHighlightIndexes is the only way
     * back to 0.
     */
    private var highlightStart = 0
    private var highlightEnd = 0

    private var speakWordCounter = 0
    /**
     * Created without a Looper argument, so speechObserver runs on the looper of the thread that
     * built this ViewModel.
     */
    private val speechHandler = Handler()

    /**
     * Each run reschedules itself first, so it keeps firing every audioTimeout until stopped or
     * until the current word is empty. With repeatsNumber 2 and the same word pending, the runs
     * count 1 and 2 and replay the word, then the third run hits 3 > 2, clears notSpokenWord and
     * asks the mode for its popup.
     */
    private val speechObserver = Runnable {
        if (vttMode.currentWord.isEmpty()) return@Runnable
        resetSpeechObserver()
        if (notSpokenWord.equals(vttMode.currentWord, ignoreCase = true)) {
            speakWordCounter++
            onCountersChanged(speakWordCounter, CountType.HINT)
        } else {
            speakWordCounter = 1
            onCountersChanged(speakWordCounter, CountType.HINT)
            notSpokenWord = vttMode.currentWord
        }
        if (speakWordCounter > repeatsNumber) {
            notSpokenWord = ""
            vttMode.showPopUpAndReset(true)
        } else {
            speakCurrentWord(vttMode.currentWord)
        }
    }

    private fun setVttMode(modeID: Int?, hasSpelling: Boolean, accuracy: Int) {
        // Mode 0 selects a standard mode; any other value, including null, selects an advanced
        // one. Only the standard branch applies the accuracy flag, and it is on when accuracy is
        // above 0.
        if (modeID == 0) {
            vttMode = if (hasSpelling)
                SpellingStandardMode(this)
            else
                NewStandardMode(this)
            vttMode.setAccuracyMode(accuracy > 0)
        } else {
            vttMode = if (hasSpelling)
                SpellingAdvancedMode(this, true)
            else
                KeenAdvancedMode(this, true)
        }
    }

    override fun onVoiceInput() {
        // Voice input clears the pending word, so the next timeout starts counting at 1.
        notSpokenWord = ""
    }

    override fun updateHighlight(startIndex: Int, endIndex: Int) {
        // Mode callbacks may arrive off the main thread, while updateTextHighlight uses
        // LiveData.setValue, which requires the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            updateTextHighlight(startIndex, endIndex)
        }
    }

    override fun updateWrongWordsList(wrongWords: List<Pair<Word, Boolean>>) {
        underlineWords(wrongWords)
        this.wrongWords = wrongWords
    }

    override fun chapterFinished(
        sttCompletedModel: STTCompletedModel,
        logText: String,
        wordReadingStatusList: ArrayList<WordReadingStatus>
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            // The fields are assigned before completion is published, so observers of
            // isSTTCompleted already see the final list and log text.
            this@ReadBookViewModel.wordReadingStatusList = wordReadingStatusList
            this@ReadBookViewModel.logText = logText
            _isSTTCompleted.value = sttCompletedModel
            // Passing the text length for both ends makes highlightStart equal highlightEnd. The
            // progress background is therefore dropped; for a 120-character chapter both become
            // 120.
            updateTextHighlight(chapterText.length,chapterText.length)
        }
    }

    override fun onIdle(noSound: Boolean) {
        notSpokenWord = ""
        CoroutineScope(Dispatchers.Main).launch {
            _showDialog.value = Pair(true,noSound)
        }
    }

    override fun repeatCurrentWord() {
        CoroutineScope(Dispatchers.Main).launch {
            // Passes true so the observer of speakCorrectWord can record during the replay.
            speakCurrentWord(vttMode.currentWord, true)
        }
    }

    override fun getResultAccuracy() {
        _getResultAccuracy.postValue(true)
    }

    override fun printLogs(word: String, accuracy: Int) {
        _wordLog.postValue(Pair(word, accuracy))
    }

    internal fun setChapterInfo(
        bookResponse: BookResponseModel,
        reader: Reader,
        isHistory: Boolean,
        accuracyMode: Int
    ) {
        // Fills everything the span methods depend on: ids, timeout and chapter text, then the
        // mode with the chapter loaded, then the clickable base layer.
        bookId = bookResponse.book.bookId.toInt()
        // A missing chid falls back to child 0, which also selects that id's audio timeout.
        childId = reader.chid?.toInt() ?: 0
        audioTimeout = PrefsConfig.getAudioTimeoutValue(childId)
        chapterText = bookResponse.bookChapter.text
        val optionalString = StringFormatUtil.parseWords(bookResponse.bookChapter.optionalWords, true)
        val spellingList = bookResponse.bookChapter.spellingList

        // Chapters with a spelling list get a spelling mode and receive the whole chapter model;
        // others receive the text, sentences and optional words.
        if (spellingList.isNullOrEmpty()) {
            setVttMode(reader.speakingmode,false, accuracyMode)

            vttMode.updateChapterText(
                bookResponse.bookChapter.text,
                bookResponse.bookChapter.textSentences,
                optionalString as ArrayList<String>,
                SimilarDictionaryUtils.createDictionary(bookResponse.bookChapter.soundexJson?.soundExList)
            )
        } else {
            setVttMode(reader.speakingmode,true, accuracyMode)

            (vttMode as SpellingBaseMode).updateChapterText(
                bookResponse.bookChapter,
                SimilarDictionaryUtils.createDictionary(bookResponse.bookChapter.soundexJson?.soundExList)
            )
        }
        prepareClickableWords(chapterText, vttMode.allWordsText)
        // Called with defaults, this only publishes the freshly built layer without moving the
        // highlight.
        updateTextHighlight()

        if (isHistory) {
            // For a history session, wrong words from the stored log are underlined immediately.
            getWrongWordsAndHighlight(bookResponse.childrenLog.logText)
        }
    }

    private fun updateTextHighlight(startIndex: Int = 0, endIndex: Int = 0) {
        // The highlight only advances. For example, with 10..15 stored, a call with (4, 8) keeps
        // 10..15, while (20, 25) replaces it. The OR means both ends move if either one grows.
        if (startIndex > highlightStart || endIndex > highlightEnd) {
            highlightStart = startIndex
            highlightEnd = endIndex
        }

        // The copy keeps the background span out of wrongWordsSpan, so the next call paints over a
        // clean layer.
        val spannable: Spannable = SpannableString(wrongWordsSpan)

        // With an empty range there is no background and no index is posted.
        if (highlightStart == highlightEnd) {
            _trackingText.value = SpannableString(spannable)
            return
        }
        highlightedTextIndex.postValue(highlightStart)
        ViewUtils.setSpanBackground(spannable, highlightStart, highlightEnd)
        _trackingText.value = SpannableString(spannable)
    }


    internal fun speakCurrentWord(word: String, shouldRecord: Boolean = false) {
        _speakWrongWord.value = Pair(word,shouldRecord)
    }

    fun resetTextHighlights() {
        prepareClickableWords(chapterText, vttMode.allWordsText)
    }

    fun resetHighlightIndexes() {
        highlightStart = 0
        highlightEnd = 0
    }

    val logData: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }

    fun postLogData(params: HashMap<String, Any>) {
        // Adds the finished chapter's log text to the caller's map itself before uploading it.
        params["logtextext"] = logText

        viewModelScope.launch {
            when (val result = RefBookHomeRepository.uploadLogData(params)) {
                is ResultCallback.Success -> {
                    logData.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    logData.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(result.exception)
                }
                is ResultCallback.AuthError -> authErrorResponse.postValue(result.error)
            }
        }
    }

    override fun advance(word: String?, matchingStatus: String) {
        // Skipped words go to their own LiveData; every other matching status goes to wordToAdd.
        if (matchingStatus == "skipped") {
            _skippedWordToAdd.postValue(Pair(word, matchingStatus))
        } else {
            _wordToAdd.postValue(Pair(word, matchingStatus))
        }
    }

    private val _wordToAdd = MutableLiveData<Pair<String?, String>>()
    internal val wordToAdd: MutableLiveData<Pair<String?, String>> = _wordToAdd

    private val _skippedWordToAdd = MutableLiveData<Pair<String?, String>>()
    internal val skippedWordToAdd: MutableLiveData<Pair<String?, String>> = _skippedWordToAdd

    private val _counterChangedPair = MutableLiveData<Pair<Int, CountType>>()
    internal val counterChangedPair: MutableLiveData<Pair<Int, CountType>> = _counterChangedPair

    private val _skipTriesCounter = MutableLiveData<Int>()
    internal val skipTriesCounter: MutableLiveData<Int> = _skipTriesCounter

    override fun onCountersChanged(value: Int, counterName: CountType) {
        // SKIP_TRIES has its own stream; all other counter types share counterChangedPair.
        if (counterName == CountType.SKIP_TRIES)
            _skipTriesCounter.postValue(value)
        else
            _counterChangedPair.postValue(Pair(value, counterName))
    }

    val errorMessage: MutableLiveData<ResponseError> by lazy { MutableLiveData<ResponseError>() }


    val vocabWord: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }

    private fun getVocabWord(word: String, bookId: Int) {
        val params = HashMap<String, Any?>()
        // The word is lowercased with the device default locale before lookup.
        params["word"] = word.lowercase(Locale.getDefault())
        params["bid"] = bookId
        viewModelScope.launch {
            when (val result = VocabularyRepository.getWord(params)) {
                is ResultCallback.Success -> {
                    vocabWord.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    vocabWord.postValue(result.data)
                }
                else -> {}
            }
        }
    }

    fun addWordToVocab(wordModel: VocabWordModel) {
        val params = HashMap<String, Any?>()
        params["word"] = wordModel.word
        params["chid"] = childId
        params["bid"] = this.bookId
        viewModelScope.launch {
            // The result is ignored in every branch, so failures are silent.
            when (VocabularyRepository.addUpdateWord(params)) {
                is ResultCallback.Success -> {

                }
                is ResultCallback.SuccessBase -> {

                }
                is ResultCallback.Error -> {

                }
                else -> {}
            }
        }
    }

    fun startSpeechObserver() {
        resetSpeechObserver()
    }

    fun stopSpeechObserver() {
        speechHandler.removeCallbacks(speechObserver)
    }

    /**
     * Removing before posting keeps at most one pending speechObserver run, and restarts its full
     * timeout.
     */
    fun resetSpeechObserver() {
        stopSpeechObserver()
        speechHandler.postDelayed(speechObserver, audioTimeout.toLong())
    }


    private fun getWrongWordsAndHighlight(text: String?) {
        // A null log is treated as empty text.
        wrongWords = StringFormatUtil.getWrongWords(text ?: "")
        underlineWords(wrongWords)
    }

    private fun prepareClickableWords(
        chapterContent: String,
        allWords: ArrayList<String>
    ) {
        val span = SpannableString(chapterContent)
        setClickableWords(span, chapterContent, allWords)
        // wrongWordsSpan is reset to the plain clickable layer, which discards any wrong-word
        // annotations.
        wrongWordsSpan = SpannableString(span)
    }

    private fun setClickableWords(
        span: SpannableString,
        chapterContent: String,
        allWords: ArrayList<String>
    ) {
        // Each word is searched for right after the end of the previous one
        var searchIndex = 0
        for (word in allWords) {

            val startIndex = chapterContent.indexOf(word, searchIndex, true)
            val endIndex = startIndex + word.length
            if (startIndex >= 0) searchIndex = endIndex
            if (startIndex >= 0) {
                // A tap speaks the word and enlarges it; a long or double click requests its
                // vocabulary entry. startIndex and word are captured per span.
                val clickableSpan = object : LongClickableSpan() {
                    override fun onLongClick() {
                        getVocabWord(word, bookId)
                    }

                    override fun onDoubleClick() {
                        getVocabWord(word, bookId)
                    }

                    override fun onClick(widget: View) {
                        speakCurrentWord(word)
                        setSpeakTextBackground(startIndex, word)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        // Leave the text appearance unchanged
                    }
                }

                span.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            }

        }
        // A copy is stored as the base layer, while the span itself is published to clickedText.
        clickableWordsSpan = SpannableString(span)
        _clickedText.value = span
    }

    private fun underlineWords(wrongWords: List<Pair<Word, Boolean>>, withoutUpdate: Boolean = false) {
        val span = SpannableString(clickableWordsSpan)
        Timber.e("TRACK $wrongWords")


        for (wrongWordPair in wrongWords) {
            val startIndex = wrongWordPair.first.startIndex
            val endIndex = startIndex + wrongWordPair.first.text.length

            // Words outside the text are skipped. With a 100-character span, "cat" at 98 ends at
            // 101 and is ignored.
            if (startIndex >= span.length || endIndex > span.length || startIndex < 0)
                continue
            val highlightTag =
                if (wrongWordPair.second)
                    incompleteWordColorTag
                else
                    wrongWordColorTag

            span.setSpan(
                Annotation("annotation", highlightTag),
                startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

        }
        wrongWordsSpan = SpannableString(span)
        // The default path redraws through updateTextHighlight on the main thread, so the
        // reading-progress background stays on top of the new annotations.
        if (withoutUpdate)
            _trackingText.value = SpannableString(wrongWordsSpan)
        else
            CoroutineScope(Dispatchers.Main).launch {
                updateTextHighlight()
            }
    }


    internal fun setSpeakTextBackground(startIndex: Int, word: String) {

        // Starting from the base layer means only the tapped word is enlarged and clickedText
        // never shows wrong-word annotations.
        val span = SpannableString(clickableWordsSpan)
        span.setSpan(
            RelativeSizeSpan(1.2f),
            startIndex,
            startIndex + word.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        span.setSpan(
            Annotation("annotation", "roundedBig"),
            startIndex,
            startIndex + word.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        span.setSpan(
            ForegroundColorSpan(Color.BLACK),
            startIndex,
            startIndex + word.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        _clickedText.value = span
    }

    internal fun startReading() {
        // Wrong-word annotations from an earlier pass are discarded before the mode starts.
        wrongWordsSpan = SpannableString(clickableWordsSpan)
        vttMode.startReading()
    }

    override fun wrongWordsLimitAchieved() {
        _showDialog.value = Pair(true,false)
    }

    fun resetClickableWords() {
        // Rebuilds the clickable layer from plain text; unlike resetTextHighlights, it leaves
        // wrongWordsSpan untouched.
        setClickableWords(SpannableString(chapterText), chapterText, vttMode.allWordsText)
    }

    fun sendLogs() {
        val logs = PrefsConfig.getObject("reading_logs")
        // Stored logs are cleared only after a successful post; on any other result they stay
        // stored for the next sendLogs call.
        if (logs is ReadingLogModel) {
            viewModelScope.launch {
                when (RefComprehensionRepository.postReadingLogs(logs)) {
                    is ResultCallback.Success -> PrefsConfig.setObject("reading_logs",null)
                    is ResultCallback.SuccessBase -> PrefsConfig.setObject("reading_logs",null)
                    else -> {}
                }
            }

        }
    }

    fun uploadRecording(sessionId: String, bookChapter: BookChapterModel, currentWord: String? = null) {
        // Without a recorded file, nothing is uploaded.
        val file = ComprehensionChatHelper.getLastRecording() ?: return

        val recordingDataModel = RecordingDataModel( readingSessionId = sessionId,
            filename = if (currentWord == null) "Android.wav" else "Android_$currentWord.wav" ,
            bookId = "${bookChapter.bookId}" ,
            pageId = "${bookChapter.bookChapterId}" )


        // Two steps: first obtain an upload URL for this metadata, then send the file to it.
        getUploadUrl(recordingDataModel,file)

    }

    private fun getUploadUrl(recordingDataModel: RecordingDataModel, file: File) {
        viewModelScope.launch {
            when (val result = RefComprehensionRepository.getUploadUrl(recordingDataModel)) {
                is ResultCallback.Success -> {
                    val url = result.data as RecordingUrlModel
                    uploadRecordingFile(url, file)
                }
                else -> {}
            }
        }
    }

    private fun uploadRecordingFile(url: RecordingUrlModel, file: File) {
        viewModelScope.launch {
            RefComprehensionRepository.uploadRecording(url.url, file)
        }
    }

    /**
     * These three FlowListener callbacks are accepted and ignored here.
     */
    override fun addWordToQueue(word: Word, isCorrect: Boolean, spokenWord: String) {
    }

    override fun highlightWord(wordIndex: Int) {}

    override fun sentenceFinished() {}
}
