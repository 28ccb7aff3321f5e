/*
 * Collects a per-session reading log: the constructor builds a ReadingLogModel with book, reader
 * and device details, and each word gets a WordLogModel appended to the events list.
 * prepareNewWord opens a word record that holds the service's current per-word lists, so later
 * add* and onCountChanged calls fill that record. addWordToList closes the record with time
 * deltas, status and next word, saves the whole log under "reading_logs", swaps in fresh lists and
 * opens the next word. prepareNewWord must come first, or the close-out fields are skipped.
 */
package com.garreno.readability.reading.logs

import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.reading.model.ReadingLogModel
import com.garreno.readability.reading.model.WordLogModel
import com.garreno.readability.stt.model.CountType
import com.garreno.readability.ui.utils.DatesUtils
import com.garreno.readability.ui.utils.StringFormatUtil
import com.zenvovio.keenasr.KASRRecognizer

import java.util.Locale
import java.util.UUID

import timber.log.Timber

class LogsService(
    bookResponseModel: BookResponseModel,
    context: Context,
    reader: Reader,
    isEpub: Boolean = false
) {
    private var wordsLog: ReadingLogModel
    private var currentWord: WordLogModel? = null
    private var currentWordString: String? = null
    /**
     * Hint clicks since the last word was closed; resetLists sets it back to 0.
     */
    private var requestedHints = 0;
    private var wordsList: ArrayList<WordLogModel>
    private var recognizerStates: ArrayList<String>
    private var lastRecognizerState: String? = null
    private var micStates: ArrayList<String>
    private var lastMicState: String? = null
    private var partialResults: ArrayList<String>
    private var inputLevels: ArrayList<Float>

    private var skipTries: ArrayList<Int>

    private var matchTries: ArrayList<Int>

    private var skippedConsecutiveWords: ArrayList<Int>
    private var hints: ArrayList<Int>

    /**
     * Running seconds and milliseconds seen at the last addWordToList call, used to turn running
     * totals into per-word durations.
     */
    private var lastTotalTime = 0
    private var lastTotalTimeMs = 0L
    private var bookMode: BookResponseModel = bookResponseModel


    init {
        inputLevels = arrayListOf()
        partialResults = arrayListOf()
        wordsList = arrayListOf()
        recognizerStates = arrayListOf()
        micStates = arrayListOf()
        skipTries = arrayListOf()
        matchTries = arrayListOf()
        skippedConsecutiveWords = arrayListOf()
        hints = arrayListOf()

        val permissionMicState =
            if (ContextCompat.checkSelfPermission(
                    context,
                    RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                "GRANTED"
            } else {
                "NOT_GRANTED"
            }

        // speakingmode 0 maps to "beginner" and anything else to "advanced"; EPUB sessions get a
        // suffix, e.g. "advanced_epub".
        val readingLevel = if (reader.speakingmode == 0) "beginner" else "advanced"

        val mode = if (isEpub){
            "${readingLevel}_epub"
        } else{
            readingLevel
        }

        // A new random UUID per instance gives each LogsService its own readingSessionId; a null
        // reader age is logged as 0.
        wordsLog = ReadingLogModel(
            bookId = bookMode.book.bookId.toString(),
            readingSessionId = UUID.randomUUID().toString(),
            pageId = bookMode.bookChapter.bookChapterId.toString(),
            deviceId = Build.MANUFACTURER.uppercase(Locale.getDefault()),
            deviceCategory = Build.MODEL,
            deviceOsVersion = Build.VERSION.RELEASE,
            microphonePermission = permissionMicState,
            operatingSystem = "Android",
            openedAt = DatesUtils.getWordLogCreatedDate(),
            events = wordsList,
            readerGrade = StringFormatUtil.parseReaderGrade(reader.grade),
            readerAge = reader.age ?: 0,
            hasSpellingJson = bookResponseModel.bookChapter.spellingList != null,
            readingMode = mode,
            deviceType = DeviceLogsUtils.getDeviceType(context),
            audioSource = DeviceLogsUtils.getMicSource(context)
        )
    }

    fun onHintClick() {
        requestedHints++
    }


    fun setDecodingGraph() {
        wordsLog.decodingGraphName = KASRRecognizer.sharedInstance().getDecodingGraphName()
    }

    fun addInputLevel(inputLevel: Float?) {
        // Null and NaN levels are dropped rather than stored.
        if (inputLevel == null || inputLevel.isNaN()) return
        inputLevels.add(inputLevel)
    }

    fun addRecognizerState(state: String) {
        recognizerStates.add(state)
    }

    fun addMicState(state: String) {
        micStates.add(state)
    }

    fun addPartialResult(partialResult: String) {
        partialResults.add(partialResult)
    }

    fun prepareNewWord(word: String) {
        // Set only for the first word; after that, addWordToList updates it to the word just
        // closed.
        if (currentWordString == null) {
            currentWordString = word
        }
        Timber.e("log word added : $word")
        // The record receives the current list objects, so later add calls write into this word
        // until resetLists swaps in new lists.
        currentWord = WordLogModel(
            status = "not_matched",
            currentWord = word,
            createdAt = DatesUtils.getWordLogCreatedDate(),
            recognizerStates = recognizerStates,
            partialResults = partialResults,
            inputLevels = inputLevels,
            microphoneStates = micStates,
            readingTimeSeconds = 0,
            readingTimeMs = 0,
            skipTries = skipTries,
            matchTries = matchTries,
            hints = hints,
            skippedConsecutiveWords = skippedConsecutiveWords,
            requestedHints = requestedHints,
        )
        wordsList.add(currentWord!!)
    }

    fun getCurrentSessionId(): String? {
        return wordsLog.readingSessionId
    }

    fun getCurrentWord(): String? {
        return currentWordString
    }

    fun addWordToList(newWord: String?, status: String, totalSeconds: Int, totalMs: Long) {

        // Save counts with current word only
        val readingTimeSeconds = totalSeconds - lastTotalTime
        val readingTimeMs = totalMs - lastTotalTimeMs
        lastTotalTime = totalSeconds
        lastTotalTimeMs = totalMs

        currentWord?.readingTimeSeconds = readingTimeSeconds
        currentWord?.readingTimeMs = readingTimeMs.toInt()
        currentWord?.status = status
        currentWord?.nextWord = newWord ?: ""

        // Example: after prepareNewWord("cat"), addWordToList("dog", ...) leaves getCurrentWord
        // returning "cat" until the next close.
        currentWordString = currentWord?.currentWord

        currentWord?.requestedHints = requestedHints

        // The log is saved before resetLists, so the stored copy includes this word's lists. With
        // a null newWord no record is opened, and a later call overwrites the closed word's
        // fields.
        PrefsConfig.setObject("reading_logs", wordsLog)
        resetLists()
        if (newWord == null) return
        prepareNewWord(newWord)
    }


    fun updateToStorage(pageFinished: Boolean) {
        // A finished page skips the save; otherwise the log is written under the same key that
        // addWordToList uses.
        if (pageFinished) {
            return
        } else {
            PrefsConfig.setObject(
                "reading_logs",
                wordsLog
            )
        }
    }


    /**
     * Lists are replaced rather than cleared, so the ones already handed to the previous word
     * record keep their contents.
     */
    private fun resetLists(isClear: Boolean = false) {
        requestedHints = 0
        lastMicState = micStates.lastOrNull()
        lastRecognizerState = recognizerStates.lastOrNull()
        inputLevels = arrayListOf()
        partialResults = arrayListOf()
        recognizerStates = arrayListOf()
        micStates = arrayListOf()
        skipTries = arrayListOf()
        matchTries = arrayListOf()
        skippedConsecutiveWords = arrayListOf()
        hints = arrayListOf()
        if (isClear) return
        // The last microphone and recognizer states are carried into the new lists, so the next
        // word starts with the state still in effect; clear() skips this.
        lastRecognizerState?.let { recognizerStates.add(it) }
        lastMicState?.let { micStates.add(it) }
    }

    /**
     * Empties the events list and drops carried-over states; the time baselines and currentWord
     * stay unchanged.
     */
    fun clear() {
        wordsList.clear()
        resetLists(true)
    }

    fun onCountChanged(countPair: Pair<Int, CountType>?) {
        if (countPair == null) return
        // Each count is appended to the list for its type, which belongs to the word record
        // currently open.
        when(countPair.second){
            CountType.SKIP_TRIES -> skipTries.add(countPair.first)
            CountType.MATCH_TRIES -> matchTries.add(countPair.first)
            CountType.HINT -> hints.add(countPair.first)
            CountType.SKIPPED_CONSECUTIVE_WORDS -> skippedConsecutiveWords.add(countPair.first)
        }
    }
}
