/*
 * Tracks a reader's progress through one chapter against speech-recognition text and reports every
 * change to a FlowListener. updateChapterText splits the chapter into Word offsets and Sentence
 * ranges and rewinds the cursors, and startReading then enables reading. Recognized text enters
 * through handleResults, which hands it to the subclass's partial or final handler, or counts an
 * empty result as a wrong try. advance and skip move the word cursor, reset the try counters and
 * step the sentence cursor. Repeated wrong-try escalations mark the word wrong and skip it, and
 * finishAndSendLogs hands the per-word statuses and a marked-up chapter copy to the listener.
 */
package com.garreno.readability.stt.modes

import com.garreno.readability.core.data.model.STTCompletedModel
import com.garreno.readability.core.data.model.WordReadingStatus
import com.garreno.readability.stt.model.CountType
import com.garreno.readability.stt.model.Sentence
import com.garreno.readability.stt.model.Word
import com.garreno.readability.ui.utils.StringFormatUtil
import com.zenvovio.keenasr.KASRResult
import com.zenvovio.keenasr.KASRWord
import java.util.Dictionary
import java.util.Locale
import timber.log.Timber

/**
 * Subclasses supply matching, accuracy checks and highlighting, while this base owns the shared
 * cursors. index addresses allWords and allWordsText, and sentenceIndex addresses sentences.
 */
abstract class BaseMode(val listener: FlowListener) {

    internal var accuracyMode = false

    /**
     * Position of the word being read. It can reach allWordsText.size after the last word, which
     * currentWord and getCurrentSentence treat as still being on the last word.
     */
    protected var index = 0

    protected var sentenceIndex = 0

    private var optionalWords = arrayListOf<String>()

    protected var wrongTries = 0

    internal var partialWordsCounter = 0


    /**
     * Stored by updateChapterText for subclasses and not read in this base.
     */
    protected var similarWordsDictionary: Dictionary<String, Dictionary<String, Boolean>>? =
        null


    protected var wordsSkippedCounter = 0

    internal var chapterText = ""


    /**
     * Counts how often the current word was repeated after too many wrong tries. repeatWord skips
     * the word once this reaches 2.
     */
    var shouldSkipCount = 0


    internal var readingStarted = false

    internal var chapterFinished = false


    open var allWords = arrayListOf<Any>()
    internal var allWordsText = arrayListOf<String>()
    protected var sentences = arrayListOf<Sentence>()


    /**
     * handleFinalResults empties this when the final results equal it element by element and in
     * order.
     */
    internal var spokenResultsCache =
        arrayListOf<String>()

    private val wordReadingStatusList = arrayListOf<WordReadingStatus>()

    private var logText = ""

    /**
     * The Boolean picks the marker in setLogText: true gives [[[word]]] and false gives
     * {{{word}}}.
     */
    protected var wrongWordsList =
        arrayListOf<Pair<Word, Boolean>>() // boolean for is Incomplete

    protected var isSkipAvailable = true


    protected var previousResult = ""

    fun resetPartialResult(){
        previousResult = ""
    }

    protected var maxWrongTries = 4

    open fun updateMaxWrongTries() {
    }


    internal fun updateChapterText(
        chapterText: String,
        sentencesList: List<String>,
        optionalWords: ArrayList<String>,
        dictionary: Dictionary<String, Dictionary<String, Boolean>>? = null
    ) {

        this.chapterText = chapterText
        // isOptionalWord compares these entries with the default-locale lowercase word, so only
        // lowercase entries can match.
        this.optionalWords = optionalWords

        this.similarWordsDictionary = dictionary

        index = 0
        sentenceIndex = 0
        initWords(chapterText)
        initSentences(chapterText, sentencesList)
    }

    internal fun startReading() {
        readingStarted = true
        this.chapterFinished = false
        updateHighlighting()
    }

    private fun initSentences(chapterText: String, sentencesList: List<String>) {
        this.sentences.clear()
        var lastIndex = 0
        for (sentence in sentencesList) {
            // The search is case-insensitive and starts after the previous match, so a repeated
            // sentence maps to its next occurrence. For "Hi. Hi." with ["Hi.","Hi."] the ranges
            // are 0–3 and 4–7, with an exclusive end. Sentences that are not found are dropped.
            val startIndex = chapterText.indexOf(sentence, lastIndex, true)
            if (startIndex >= 0) {
                lastIndex = startIndex + sentence.length
                this.sentences.add(Sentence(sentence, startIndex, lastIndex))
            }
        }
    }


    private fun initWords(chapterText: String) {
        var lastIndex = 0
        this.allWords = arrayListOf()
        this.allWordsText = arrayListOf()
        val wordsList = StringFormatUtil.parseWords(chapterText)
        for (word in wordsList) {
            // Searching from lastIndex gives repeated words their own offsets; "the cat the"
            // yields 0, 4 and 8. allWords gets only the words that were found, while allWordsText
            // keeps the whole parsed list.
            val startIndex = chapterText.indexOf(word, lastIndex, true)
            if (startIndex >= 0) {
                this.allWords.add(Word(word, startIndex))
                lastIndex = startIndex + word.length
            }
        }
        this.allWordsText = wordsList as ArrayList<String>
    }

    /**
     * Reads allWords[index], so it needs index below allWords.size.
     */
    internal val isOptionalWord: Boolean get() {
        return optionalWords.contains((allWords[index] as Word).text.lowercase(Locale.getDefault()))
    }


    /**
     * Reports the word after the current one with the label "matched", "skipped" or "not_matched",
     * resets both try counters and then increments index. notMatched only changes the label when
     * isSkipped is true. A skipped word is recorded with spoken text "skip" as incorrect.
     */
    open fun advance(isSkipped: Boolean = false, notMatched: Boolean = false) {
        if (index <= allWordsText.size) {
            if (isSkipped)
                updateWordReadingStatus("skip", false)

            if (isSkipped)
                listener.advance(
                    getNextWordOrNull(),
                    if (notMatched) "not_matched" else "skipped"
                )
            else
                listener.advance(getNextWordOrNull(), "matched")

            shouldSkipCount = 0
            listener.onCountersChanged(0, CountType.SKIP_TRIES)

            wrongTries = 0
            listener.onCountersChanged(0, CountType.MATCH_TRIES)

            index++
        }

        // These run even when the guard fails, so the sentence check and highlighting always
        // follow a call.
        checkSentenceEnd()
        updateHighlighting()

    }

    /**
     * With three words, index 1 returns the third word and index 2 returns null.
     */
    open fun getNextWordOrNull(): String? {
        return if (index < this.allWordsText.lastIndex && index in this.allWordsText.indices)
            this.allWordsText[index + 1]
        else
            null
    }


    /**
     * Each step is a full advance, so every word passed is reported as "matched". The call does
     * nothing when wordIndex is not greater than index.
     */
    open fun advanceToIndex(wordIndex: Int) {
        while (wordIndex > index) {
            advance()
        }
    }

    abstract fun getRepeatsNumber(): Int

    /**
     * Moves at most one sentence per call. A sentence ending at 3 and a next word starting at 4
     * give 4 > 3, so sentenceIndex becomes 1.
     */
    private fun checkSentenceEnd() {
        if (index >= this.allWords.size)
            return
        val word = this.allWords[index] as Word
        if (word.startIndex > sentences[sentenceIndex].endIndex) {
            sentenceIndex++
            listener.sentenceFinished()
        }
    }

    open fun skip() {
        advance(isSkipped = true, notMatched = true)
    }

    abstract fun updateHighlighting()

    /**
     * Notifies the listener that reading is idle, then clears the skip state and the
     * consecutive-skip counter.
     */
    fun showPopUpAndReset(noSound: Boolean = false) {
        listener.onIdle(noSound)
        resetSkipFlags()
    }

    private fun resetSkipFlags() {
        wordsSkippedCounter = 0
        shouldSkipCount = 0
        listener.onCountersChanged(0, CountType.SKIP_TRIES)
        isSkipAvailable = true
        listener.onCountersChanged(wordsSkippedCounter, CountType.SKIPPED_CONSECUTIVE_WORDS)
    }

    /**
     * Indexes beyond allWords are ignored. The same word can be added more than once, and the
     * whole accumulated list is sent each time.
     */
    open fun updateWrongWords(index: Int, isIncomplete: Boolean = false) {
        if (index >= this.allWords.size)
            return

        val word = this.allWords[index] as Word

        wrongWordsList.add(Pair(word, isIncomplete))
        listener.updateWrongWordsList(wrongWordsList)
    }

    protected fun updateWrongWords(newWrongWords: ArrayList<Pair<Word, Boolean>>) {
        wrongWordsList.addAll(newWrongWords)
        listener.updateWrongWordsList(wrongWordsList)
    }

    /**
     * An out-of-range wordIndex is ignored. Statuses accumulate until finishAndSendLogs reports
     * and clears them.
     */
    open fun updateWordReadingStatus(spokenWord: String, isCorrect: Boolean, wordIndex: Int = index) {
        if (wordIndex >= this.allWordsText.size)
            return
        val word = this.allWordsText[wordIndex]
        val wordReadingStatus = WordReadingStatus(word, spokenWord, isCorrect)
        wordReadingStatusList.add(wordReadingStatus)
    }

    abstract fun checkResultAccuracy(result: KASRResult, accuracy: Int)

    /**
     * An empty string counts as a wrong try and does not trigger onVoiceInput. Non-empty text is
     * wrapped in a one-element list for the final handler.
     */
    internal fun handleResults(inputResult: String, lastResults: Boolean) {

        if (inputResult.isEmpty()) {
            incrementAndCheckWrongTries()
            return
        }

        val results = arrayListOf(inputResult)

        listener.onVoiceInput()

        if (lastResults) {
            handleFinalResults(results)
        } else {
            handlePartialResults(results.first())
        }
    }

    abstract fun handlePartialResults(inputResult: String)


    open fun handleFinalResults(results: ArrayList<String>) {
        // results matching the cached ones clear the cache
        if (spokenResultsCache == results) {
            spokenResultsCache = arrayListOf()
            Timber.e("SPEECH SHOULD RETURN")
        }
    }

    protected fun incrementAndCheckWrongTries() {
        wrongTries += 1
        checkWrongTries()
    }

    /**
     * Returns empty before startReading or after the chapter finishes. An index past the end is
     * clamped to the last word.
     */
    internal open val currentWord: String get() {
        // if the chapter is not started or finished return empty
        if (!readingStarted || chapterFinished) return ""
        return if (allWordsText.size > 0) {
            // last word
            if (index >= allWordsText.size) {
                allWordsText.last()
            } else {
                allWordsText[index]
            }
        } else {
            ""
        }
    }


    /**
     * Returns empty at index 0.
     */
    internal fun getPreviousWord(): String {
        val index = index - 1
        return if (index >= 0 && index <= allWordsText.lastIndex) {
            allWordsText[index]
        } else {
            ""
        }
    }

    /**
     * When index is past the end this falls back to the last sentence, so at least one sentence
     * must have been located.
     */
    internal fun getCurrentSentence(): String {
        if (!readingStarted || chapterFinished) return ""
        return if (index >= allWordsText.size) {
            // last word
            sentences.last().text
        } else {
            sentences[sentenceIndex].text
        }
    }
    internal fun getCurrentSentenceModel(): Sentence? {
        if (!readingStarted || chapterFinished) return null
        return if (index >= allWordsText.size) {
            // last word
            sentences.last()
        } else {
            sentences[sentenceIndex]
        }
    }

    /**
     * Averages the numbers after the last '/' in each non-blank ';' segment following "PHONES" in
     * the word's text form, then scales by 100. For example, "x/0.8;y/0.6;" gives (0.8+0.6)×100/2
     * = 70. A non-numeric value throws, and if every segment is blank the float division yields
     * NaN.
     */
    protected fun getWordAccuracy(word: KASRWord): Float {
        var percentage = 0f
        val phoneWord = word.toString()
        val phonesString = phoneWord.substringAfter("PHONES")
        val phones = phonesString.split(";")
        Timber.e(
            "${word.text} ${word.confidence}  " + phones
        )
        var emptyCounter = 0
        for (phone in phones) {
            if (phone.trim().isEmpty()) {
                emptyCounter++
                continue
            }
            val value = phone.substringAfterLast("/").toFloat()
            percentage += value
        }
        percentage *= 100
        percentage /= (phones.size - emptyCounter)
        return percentage
    }


    /**
     * Counts statuses whose matchfound is false as incorrect. Clearing the list at the end lets
     * the next chapter start empty, while wrongWordsList is only cleared by resetCounters.
     */
    protected fun finishAndSendLogs() {

        chapterFinished = true

        var countOfIncorrectWords = 0
        // count the words that were not matched
        for (wordReadingStatus in wordReadingStatusList) {
            if (!wordReadingStatus.matchfound)
                countOfIncorrectWords++
        }

        // Must run before the list is cleared. The listener receives a copy, so it keeps the
        // statuses after this call.
        setLogText()
        listener.chapterFinished(
            STTCompletedModel(
                wordReadingStatusList.size,
                countOfIncorrectWords,
                true
            ),
            logText,
            ArrayList(wordReadingStatusList)
        )
        wordReadingStatusList.clear()
    }

    /**
     * Because each marker adds 6 characters, the offset shift only lines up when wrongWordsList is
     * in ascending startIndex order. For entries at 4 and 10, the second is replaced starting at
     * 16.
     */
    private fun setLogText() {
        var logedText = chapterText
        for ((index, item) in wrongWordsList.withIndex()) {
            // index * 6 as each wrong indication like this {{{word}}} = 6 characters
            val startIndex = item.first.startIndex + (index * 6)
            val endIndex = startIndex + item.first.text.length
            if (item.second) {
                logedText = logedText.replaceRange(
                    startIndex, endIndex,
                    "[[[${item.first.text}]]]"
                )
            } else {
                logedText = logedText.replaceRange(
                    startIndex,
                    endIndex,
                    "{{{${item.first.text}}}}"
                )
            }
        }
        logText = logedText

    }


    abstract fun getSentenceHighlightText(): String

    /**
     * Leaves wordReadingStatusList, wordsSkippedCounter and isSkipAvailable unchanged.
     */
    open fun resetCounters() {
        index = 0
        sentenceIndex = 0
        wrongTries = 0
        listener.onCountersChanged(0, CountType.MATCH_TRIES)
        shouldSkipCount = 0
        listener.onCountersChanged(0, CountType.SKIP_TRIES)
        wrongWordsList.clear()
    }

    /**
     * The comparison is strict, so with the default limit of 4 the fifth wrong try escalates, and
     * the counter is reset to 0 before it is reported.
     */
    fun checkWrongTries() {
        if (wrongTries > maxWrongTries) {
            wrongTries = 0
            repeatWord()
        }
        listener.onCountersChanged(wrongTries, CountType.MATCH_TRIES)
    }

    /**
     * The first two escalations repeat the word and raise SKIP_TRIES to 1 and then 2. The third
     * marks the word wrong, skips it and shows the idle pop-up. With the default limit that is the
     * fifteenth consecutive wrong try, unless the reader advances first.
     */
    private fun repeatWord() {
        if (shouldSkipCount >= 2) {
            updateWrongWords(index)
            skip()
            showPopUpAndReset()
            return
        }
        listener.repeatCurrentWord()
        listener.onCountersChanged(++shouldSkipCount, CountType.SKIP_TRIES)
    }


    fun setAccuracyMode(value: Boolean) {
        this.accuracyMode = value
    }

    /**
     * Receives every progress, counter, highlighting and completion event this class produces.
     */
    interface FlowListener {
        fun highlightWord(wordIndex: Int)
        fun repeatCurrentWord()
        fun sentenceFinished()
        fun onIdle(noSound: Boolean = false)
        fun updateWrongWordsList(wrongWords: List<Pair<Word, Boolean>>)
        fun advance(word: String?, matchingStatus: String)
        fun onCountersChanged(value: Int, counterName: CountType)
        fun newWords(newWords: String)
        fun onVoiceInput()
        fun getResultAccuracy()
        fun updateHighlight(startIndex: Int, endIndex: Int)

        fun chapterFinished(
            sttCompletedModel: STTCompletedModel,
            logText: String,
            wordReadingStatusList: ArrayList<WordReadingStatus>,
        )

        fun printLogs(word: String, accuracy: Int)
        fun addWordToQueue(word: Word, isCorrect: Boolean, spokenWord: String)
    }

}
