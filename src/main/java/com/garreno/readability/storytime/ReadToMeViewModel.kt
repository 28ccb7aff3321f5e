/*
 * Drives a read-along screen: it holds a chapter's text and publishes two spannable copies, one in
 * which each parsed word is tappable and one with a background highlight that follows speech
 * progress. setChapterInfo must run first, because it sets chapterText, the word list and the
 * clickable spans that the highlight and tap methods read. A sentence-level call sets
 * sentenceStart, and later word-level calls add their offsets to it; both feed one private method
 * that keeps the highlight from moving backward. Word taps publish the word and a styled copy of
 * the text, or start a vocabulary lookup, and network calls run in viewModelScope and post results
 * or errors to LiveData.
 */
package com.garreno.readability.storytime

import android.app.Application
import android.graphics.Color
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garreno.readability.core.data.model.STTCompletedModel
import com.garreno.readability.core.data.model.WordReadingStatus
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.infra.refactoredrepo.RefBookHomeRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.refactoredrepo.VocabularyRepository
import com.garreno.readability.ui.longclick.LongClickableSpan
import com.garreno.readability.ui.utils.StringFormatUtil
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.vocabulary.VocabWordModel

import java.util.Locale

import kotlinx.coroutines.launch

import timber.log.Timber

class ReadToMeViewModel(application: Application) : AuthBaseAndroidViewModel(application) {
    /**
     * The current highlight range in chapterText; it only grows until resetHighlightIndexes or
     * resetIndexes sets it back to zero.
     */
    private var highlightStart: Int = 0
    private var highlightEnd: Int = 0

    // tracking text properties start
    private var sentenceStart: Int = 0
    private var sentenceEnd: Int = 0
    private var chapterText: String = ""
    /**
     * Base copy of the clickable text; setSpeakTextBackground styles a fresh copy of it on each
     * tap, so styling from earlier taps does not pile up.
     */
    private var clickableWordsSpan: SpannableString? = null
    var allWordsList: ArrayList<String> = arrayListOf()
    private var bookId: Int = 0
    private var childId: Int = 0
    internal var wordReadingStatusList: ArrayList<WordReadingStatus> = arrayListOf()

    private val _trackingText = MutableLiveData<Spannable>()
    val trackingText: LiveData<Spannable> = _trackingText
    private val _clickedText = MutableLiveData<Spannable>()
    val clickedText: LiveData<Spannable> = _clickedText
    private val _isSTTCompleted = MutableLiveData<STTCompletedModel>()
    val isSTTCompleted: LiveData<STTCompletedModel> = _isSTTCompleted
    private var logText: String = ""
    private val _speakWrongWord = MutableLiveData<String>()
    val speakCorrectWord: LiveData<String> = _speakWrongWord

    /**
     * Receives highlightStart by postValue each time a highlight that is not empty is drawn.
     */
    private val highlightedTextIndex = MutableLiveData<Int>()
    val highlightStartIndex: LiveData<Int> = highlightedTextIndex

    val errorMessage: MutableLiveData<ResponseError> by lazy { MutableLiveData() }
    val logData: MutableLiveData<Any> by lazy { MutableLiveData() }
    val vocabWord: MutableLiveData<Any> by lazy { MutableLiveData() }

    /**
     * Steps run in order: parse words, build clickable spans, then call the highlight with its
     * defaults (0, 0), which publishes plain text when no highlight is stored yet.
     */
    internal fun setChapterInfo(bookResponseModel: BookResponseModel, childId: Long) {
        bookId = bookResponseModel.book.bookId.toInt()
        this.childId = childId.toInt()
        chapterText = bookResponseModel.bookChapter.text
        // The cast succeeds only if parseWords returns an ArrayList at runtime; any other list
        // type throws ClassCastException.
        allWordsList = StringFormatUtil.parseWords(chapterText) as ArrayList<String>
        prepareClickableWords(chapterText, allWordsList)
        updateTextHighlight()
    }

    /**
     * index is relative to the current sentence: with sentenceStart 120, index 4 and wordLength 5,
     * the chapter range is 124 to 129.
     */
    fun updateTextHighlightWordByWord(index: Int, wordLength: Int) {
        val startIndex = index + sentenceStart
        val endIndex = index + sentenceStart + wordLength
        updateTextHighlight(startIndex, endIndex)
    }


    fun updateTextHighlight(sentence: String) {
        // Searching from sentenceStart matches repeated sentences in reading order; if the
        // sentence is not found, indexOf gives -1 and sentenceStart becomes -1.
        val startIndex = chapterText.indexOf(sentence, sentenceStart)
        sentenceStart = startIndex
        sentenceEnd = sentenceStart + sentence.length
        Timber.e("Sentence highlight $sentenceStart $sentenceEnd $sentence")
        // Only the first word is highlighted at first: "The cat sat" found at 40 gives 40 to 43,
        // and a sentence without a space is highlighted whole.
        updateTextHighlight(startIndex, startIndex + sentence.indexOf(' ').let { if (it < 0) sentence.length else it })
    }

    private fun updateTextHighlight(index: Int = 0, endIndex: Int = 0) {
        Timber.e("index to start : " + index + "  " + endIndex)
        Timber.e("history to start : " + highlightStart + "  " + highlightEnd)
        // The highlight only moves forward
        if (index > highlightStart || endIndex > highlightEnd) {
            highlightStart = index
            highlightEnd = endIndex
        }

        val spannableHighlightedText = SpannableString(chapterText)
        // An empty range, as after a reset or from the default arguments, publishes unstyled text
        // and posts no index.
        if (highlightStart == highlightEnd) {
            _trackingText.value = SpannableString(spannableHighlightedText)
            return
        }
        highlightedTextIndex.postValue(highlightStart)
        ViewUtils.setSpanBackground(spannableHighlightedText, highlightStart, highlightEnd)

        // Setting value directly means callers must be on the main thread.
        _trackingText.value = SpannableString(spannableHighlightedText)
    }

    internal fun speakCurrentWord(word: String) {
        _speakWrongWord.value = word
    }

    /**
     * Rebuilds the clickable spans, which drops tap styling from clickedText; trackingText and the
     * indexes are left as they are.
     */
    fun resetTextHighlights() {
        prepareClickableWords(chapterText, allWordsList)
    }

    /**
     * Clears only the highlight; sentenceStart stays, so the next sentence search still starts
     * from it.
     */
    fun resetHighlightIndexes() {
        highlightStart = 0
        highlightEnd = 0
    }

    fun postLogData(requestMap: HashMap<String, Any>) {
        // The entry is written into the caller's map, so that map is changed.
        requestMap["logtextext"] = logText
        // Both success forms post their data to logData, Error goes to errorMessage and AuthError
        // goes to the inherited authErrorResponse.
        viewModelScope.launch {

            when (val response =
                RefBookHomeRepository.uploadLogData(requestMap)) {
                is ResultCallback.Success -> {
                    logData.postValue(response.data)
                }
                is ResultCallback.SuccessBase<*> -> {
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

    private fun getVocabWord(inputWord: String, bookId: Int) {
        val mapData = HashMap<String, Any?>()
        // The word is lowercased with the default locale before lookup; an Error result is
        // dropped, so a failed lookup publishes nothing.
        val word = inputWord.lowercase(Locale.getDefault())
        mapData["word"] = word
        mapData["bid"] = bookId
        viewModelScope.launch {
            when (val response = VocabularyRepository.getWord(mapData)) {
                is ResultCallback.Success -> {
                    vocabWord.postValue(response.data)
                }
                is ResultCallback.SuccessBase<*> -> {
                    vocabWord.postValue(response.data)
                }
                is ResultCallback.Error -> {
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(response.error)
                }
                else -> {}
            }
        }
    }

    fun addWordToVocab(wordModel: VocabWordModel) {
        val reqMap = HashMap<String, Any?>()
        reqMap["word"] = wordModel.word
        reqMap["chid"] = childId
        reqMap["bid"] = bookId
        // The result of addUpdateWord is discarded, so callers get no success or error signal.
        viewModelScope.launch {

            VocabularyRepository.addUpdateWord(reqMap)

        }
    }

    /**
     * Marks each parsed word once in reading order so that a tap can report both the word and its
     * position in the chapter.
     */
    private fun prepareClickableWords(chapterContent: String, allWords: ArrayList<String>) {
        val clickableSpan = SpannableString(chapterContent)
        var endIndex = 0

        allWords.forEach { word ->
            // Each search continues after the previous word
            val startIndex = chapterContent.indexOf(word, endIndex, true)
            // When a word is not found, startIndex is -1 and the next search restarts from
            // word.length - 1.
            endIndex = startIndex + word.length

            if (startIndex >= 0) {
                // Each span captures its word and startIndex, so a tap restyles exactly the
                // occurrence that was touched.
                clickableSpan.setSpan(
                    object : LongClickableSpan() {
                        override fun onClick(widget: View) {
                            speakCurrentWord(word)
                            setSpeakTextBackground(startIndex, word)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            // Leaves the word without link styling
                        }

                        override fun onLongClick() {
                            getVocabWord(word, bookId)
                        }

                        override fun onDoubleClick() {
                            getVocabWord(word, bookId)
                        }
                    },
                    startIndex,
                    endIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        clickableWordsSpan = SpannableString(clickableSpan)
        _clickedText.value = clickableSpan
    }

    /**
     * Enlarges the tapped word to 1.2 times its size, tags it with an Annotation keyed
     * "annotation" with value "roundedBig" and colors it black, all over the same range.
     */
    internal fun setSpeakTextBackground(startIndex: Int, word: String) {
        val span = SpannableString(clickableWordsSpan)
        span.setSpan(
            RelativeSizeSpan(1.2F),
            startIndex,
            startIndex + word.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        span.setSpan(
            Annotation("annotation", "roundedBig"),
            startIndex,
            startIndex + word.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val spanColor = ForegroundColorSpan(Color.BLACK)
        span.setSpan(
            spanColor, startIndex,
            startIndex + word.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        _clickedText.value = span
    }


    fun finishPage() {
        // Passing the text length as both ends moves the stored range to an empty one at the end,
        // so plain text is published and the highlight disappears.
        updateTextHighlight(chapterText.length, chapterText.length)
        // Reports completion with the chapter's word count, 0 and true.
        _isSTTCompleted.value = STTCompletedModel(allWordsList.size, 0, true)
    }

    /**
     * Also clears the sentence offsets, so the next sentence search starts from the chapter's
     * beginning.
     */
    fun resetIndexes() {
        highlightStart = 0
        highlightEnd = 0
        sentenceStart = 0
        sentenceEnd = 0
    }
}
