/*
 * Runs a standard reading mode that moves strictly word by word: each new word in a recognizer
 * result must match the single word at index before the reader advances. Partial results are cut
 * down to their new text by diffing against previousResult. For final results, partialWordsCounter
 * is checked so words already handled as partials are not matched twice. With accuracyMode on, a
 * matched partial word is not advanced but handed to the listener, and checkResultAccuracy accepts
 * or rejects the last recognized word by its confidence.
 */
package com.garreno.readability.stt.modes

import com.garreno.readability.core.utils.DiffMatchPatch
import com.sksamuel.diffpatch.DiffMatchPatch.Diff
import com.sksamuel.diffpatch.DiffMatchPatch.Operation
import com.garreno.readability.stt.model.MatchType
import com.garreno.readability.stt.model.Word
import com.garreno.readability.stt.utils.WordsUtils
import com.garreno.readability.ui.utils.SpeechUtils
import com.garreno.readability.ui.utils.StringFormatUtil
import com.zenvovio.keenasr.KASRResult
import timber.log.Timber
import java.util.LinkedList
import kotlin.math.roundToInt

class NewStandardMode(listener: FlowListener) : BaseMode(listener) {

    init {
        // Starts with the confidence check off, so matched partial words advance directly.
        accuracyMode = false
        updateMaxWrongTries()
    }

    override fun getRepeatsNumber(): Int {
        return 2
    }

    override fun updateMaxWrongTries() {
        maxWrongTries = SpeechUtils.getMaxWrongTries(advancedMode = false)
    }

    override fun handlePartialResults(result: String) {
        val dmp = DiffMatchPatch.getInstance()
        // Only text inserted since the previous partial result is parsed, so words already judged
        // are not judged again.
        val diffs: LinkedList<Diff> = dmp.diff_main(previousResult.trim(), result.trim())
        previousResult = result
        dmp.diff_cleanupSemantic(diffs)

        val newWords = StringBuilder()
        for (diff in diffs) {
            if (diff.operation == Operation.INSERT) {
                if (newWords.isNotEmpty()) {
                    newWords.append(" ")
                }
                newWords.append(diff.text)
            }
        }
        Timber.e("SPEECH RESULT $result NEW WORDS $newWords")
        val wordsList = StringFormatUtil.parseWordsFromKeen(newWords.toString())
        if (wordsList.isEmpty()) {
            incrementAndCheckWrongTries()
        } else {
            wordsList.forEach { word ->
                if (index >= allWords.size) return
                if (isOptionalWord) {
                    updateWordReadingStatus(word, true)
                    advance()
                    partialWordsCounter++
                } else {
                    val result = WordsUtils.areWordsSimilar(
                        word,
                        (allWords[index] as Word).text,
                        similarWordsDictionary,
                        shouldSkipCount > 0
                    )
                    // On a miss the index stays put, so the next spoken word is compared with the
                    // same expected word.
                    if (result == MatchType.NOT_MATCHED) {
                        listener.printLogs(word, -1)
                        incrementAndCheckWrongTries()
                        updateWordReadingStatus(word, false)
                    } else {
                        // In accuracy mode the first matched word ends this call without
                        // advancing; a word ending in '-' is only logged with -1.
                        if (accuracyMode) {
                            if (word.last() == '-') {
                                listener.printLogs(word, -1)
                            } else {
                                listener.getResultAccuracy()
                            }

                            return
                        }

                        // An incomplete match still advances but is recorded as a wrong word at
                        // the current index.
                        if (result == MatchType.INCOMPLETE_MATCH) {
                            updateWrongWords(index, true)
                        }

                        updateWordReadingStatus(word, true)

                        advance()
                        partialWordsCounter++
                    }
                }
            }
        }
    }

    override fun checkResultAccuracy(result: KASRResult, accuracy: Int) {
        // Cleared so the next partial result is diffed against empty text.
        previousResult = ""
        if (index < allWords.size) {
            if (result.words.isNotEmpty()) {
                val finalWord = result.words.last()
                Timber.e("${finalWord.text} ${finalWord.confidence} $accuracy")

                // Only the last recognized word is judged. For example, with accuracy 60 a
                // confidence of 72 advances, while 55 counts as a wrong try.
                val confidence = getWordAccuracy(finalWord)
                listener.printLogs(finalWord.text, confidence.roundToInt())

                if (confidence >= accuracy) {
                    updateWordReadingStatus(finalWord.text, true)
                    advance()
                } else {
                    incrementAndCheckWrongTries()
                    updateWordReadingStatus(finalWord.text, false)
                }
            }
        }
    }

    override fun updateHighlighting() {
        if (index > allWords.size) return

        if (allWords.size == index) finishAndSendLogs()
        else {
            val word = allWords[index] as Word
            // Highlights only the current word: a word at 10 with text "cat" spans 10 to 13.
            listener.updateHighlight(word.startIndex, word.startIndex + word.text.length)
            listener.highlightWord(index)
        }
    }

    override fun getSentenceHighlightText(): String {
        return if (chapterFinished) "" else allWordsText[index]
    }

    override fun handleFinalResults(results: ArrayList<String>) {
        super.handleFinalResults(results)

        spokenResultsCache = results
        // all words of the final result were already handled as partial results
        if (partialWordsCounter == WordsUtils.getWordsFromSentence(results[0]).size) {
            partialWordsCounter = 0
        } else {
            // partialWordsCounter is read anew for each hypothesis, so words matched from one
            // hypothesis raise the offset passed to getNewWords for the next.
            results.forEach { result ->
                WordsUtils.getNewWords(result, partialWordsCounter).forEach {
                    if (index >= allWords.size) return

                    if (isOptionalWord) {
                        advance()
                        partialWordsCounter++
                        updateWordReadingStatus(it, true)
                        return@forEach
                    }

                    val result = WordsUtils.areWordsSimilar(
                        it,
                        (allWords[index] as Word).text,
                        similarWordsDictionary,
                        shouldSkipCount > 0
                    )

                    // Unlike in partial results, a miss here is recorded but not counted as a
                    // wrong try.
                    if (result == MatchType.NOT_MATCHED) {
                        updateWordReadingStatus(it, false)
                        return@forEach
                    } else {
                        if (result == MatchType.INCOMPLETE_MATCH) {
                            updateWrongWords(index, true)
                        }
                        advance()
                        partialWordsCounter++
                        updateWordReadingStatus(it, true)
                    }
                }
            }
            partialWordsCounter = 0
        }
    }
}
