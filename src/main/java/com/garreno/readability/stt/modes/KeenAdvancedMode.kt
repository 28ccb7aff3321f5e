/*
 * Follows a reader through a chapter's words in an advanced mode that allows skipping ahead. Each
 * new word from a recognizer result is matched against the expected word and, while skipping is
 * allowed, the word after it. Partial results are cut down to their new words in one of two ways:
 * a text diff against previousResult, or removing words already seen in lastSpeechResults.
 * compareAndUpdate then matches those words, advances the shared index and reports the words
 * passed over as wrong. The batch state (startIndex and the two index lists) is cleared after each
 * batch, while wordsSkippedCounter and isSkipAvailable cap consecutive skips at MAX_WORDS_SKIPPED.
 */
package com.garreno.readability.stt.modes

import com.garreno.readability.core.utils.DiffMatchPatch
import com.sksamuel.diffpatch.DiffMatchPatch.Diff
import com.sksamuel.diffpatch.DiffMatchPatch.Operation
import com.garreno.readability.stt.model.CountType
import com.garreno.readability.stt.model.MatchType
import com.garreno.readability.stt.model.Word
import com.garreno.readability.stt.utils.WordsUtils
import com.garreno.readability.ui.utils.SpeechUtils
import com.garreno.readability.ui.utils.StringFormatUtil
import com.zenvovio.keenasr.KASRResult
import timber.log.Timber
import java.util.LinkedList

class KeenAdvancedMode(listener: FlowListener, private val withDiff: Boolean) : BaseMode(listener) {

    companion object {
        /**
         * Number of forward skips after which skipping is switched off until a word matches at the
         * expected position.
         */
        private const val MAX_WORDS_SKIPPED = 2
    }

    /**
     * Index where the current batch began; getWrongWords scans from here, and it moves to index
     * after each batch and on counter resets.
     */
    private var startIndex = 0
    private lateinit var correctWordsIndexes: ArrayList<Int>
    private lateinit var incompleteWordsIndexes: ArrayList<Int>
    private lateinit var lastSpeechResults: ArrayList<String>

    init {
        updateMaxWrongTries()
        correctWordsIndexes = ArrayList(0)
        incompleteWordsIndexes = ArrayList(0)
        lastSpeechResults = ArrayList(0)
    }

    override fun getRepeatsNumber(): Int {
        return 2
    }

    override fun updateMaxWrongTries() {
        maxWrongTries = SpeechUtils.getMaxWrongTries(advancedMode = true)
    }

    override fun checkResultAccuracy(result: KASRResult, accuracy: Int) {
    }

    override fun handlePartialResults(result: String) {
        if (withDiff) {
            handleResultsWithDiff(result)
        } else {
            // Words already present in the previous result are removed one occurrence at a time.
            // For example, previous [the, cat] and new [the, cat, sat] gives [sat].
            val newWords = StringFormatUtil.parseWords(result) as ArrayList<String>
            compareAndUpdate(getNewWords(lastSpeechResults, newWords))
            lastSpeechResults = newWords
        }
    }

    private fun compareAndUpdate(words: List<String>) {
        // index is read again for each word, so each word is compared from where the previous word
        // left the reader.
        words.forEach {
            partialWordsCounter ++
            compareWithNextWords(it, index)
        }
        // Words between startIndex and the furthest index matched in this batch are reported
        // before the batch lists are cleared.
        updateWrongWords(getWrongWords())
        startIndex = index
        correctWordsIndexes.clear()
        incompleteWordsIndexes.clear()
    }

    // returns the words of the new result that were not in the previous one (consumes matches from lastWords)
    private fun getNewWords(lastWords: ArrayList<String>, newWords: ArrayList<String>): ArrayList<String> {
        val allWords = ArrayList<String>(0)

        newWords.forEach {
            if (!lastWords.contains(it)) {
                allWords.add(it)
            } else {
                lastWords.removeAt(lastWords.indexOf(it))
            }
        }
        return allWords
    }

    private fun handleResultsWithDiff(result: String) {
        val dmp = DiffMatchPatch.getInstance()
        // Diffing the trimmed previous result against the trimmed current one isolates the text
        // the recognizer added; previousResult keeps the untrimmed result for the next call.
        val diffs: LinkedList<Diff> = dmp.diff_main(previousResult.trim(), result.trim())
        previousResult = result
        // Semantic cleanup merges small fragments so inserts tend to cover whole words; deleted
        // text is ignored below.
        dmp.diff_cleanupSemantic(diffs)

        val allWords = StringBuilder()
        for (diff in diffs) {
            if (diff.operation == Operation.INSERT) {
                if (allWords.isNotEmpty()) {
                    allWords.append(" ")
                }
                allWords.append(diff.text)
            }
        }
        Timber.e("SPEECH RESULT $result NEW WORDS $allWords")
        listener.newWords(allWords.toString())
        val wordsList = StringFormatUtil.parseWordsFromKeen(allWords.toString())
        if (wordsList.isEmpty()) {
            incrementAndCheckWrongTries()
        } else {
            compareAndUpdate(wordsList)
        }
    }

    override fun handleFinalResults(results: ArrayList<String>) {
        // Only the first hypothesis is used; counters are reset afterwards so the next utterance
        // judges words from the current index. A result that comes when no word is left is dropped.
        if (index >= allWords.size) return
        handlePartialResults(results[0])
        initCounters()
    }

    /**
     * Clears per-utterance state so the next result is diffed from empty text and judged from the
     * current index.
     */
    private fun initCounters() {
        partialWordsCounter = 0
        startIndex = index
        lastSpeechResults = ArrayList(0)
        previousResult = ""
    }

    override fun resetCounters() {
        super.resetCounters()
        initCounters()
        correctWordsIndexes.clear()
        incompleteWordsIndexes.clear()
    }

    /**
     * Returns 0 when nothing matched in this batch, which makes the scan in getWrongWords empty.
     */
    private fun getBiggestIndex(): Int {
        var biggestIndex = 0

        correctWordsIndexes.forEach {
            if (it > biggestIndex) {
                biggestIndex = it
            }
        }

        incompleteWordsIndexes.forEach {
            if (it > biggestIndex) {
                biggestIndex = it
            }
        }

        return biggestIndex
    }

    private fun getWrongWords(): ArrayList<Pair<Word, Boolean>> {
        val wrongWords = ArrayList<Pair<Word, Boolean>>(0)

        // The end is exclusive, so the furthest match itself is never reported. For example,
        // startIndex 3 and a match only at 5 reports 3 and 4 as wrong. An incomplete index is also
        // in correctWordsIndexes, so it yields only a true entry.
        for (i in startIndex until getBiggestIndex()) {
            if (!correctWordsIndexes.contains(i)) {
                wrongWords.add(Pair(allWords[i] as Word, false))
            }
            if (incompleteWordsIndexes.contains(i)) {
                wrongWords.add(Pair(allWords[i] as Word, true))
            }
        }

        return wrongWords
    }

    // handle the situations when the spoken words do not match our words
    private fun compareWithNextWords(word: String, fromIndex: Int) {
        for(i in fromIndex until getFinalIndex(fromIndex)) {
            val result = WordsUtils.areWordsSimilar(word, (allWords[i] as Word).text, similarWordsDictionary, shouldSkipCount > 0)

            if (result != MatchType.NOT_MATCHED || isOptionalWord) {
                if (result == MatchType.INCOMPLETE_MATCH) {
                    updateWrongWords(i, true)
                    incompleteWordsIndexes.add(i)
                }
                updateWordReadingStatus(word, true)
                // Every word before i is passed as skipped and then i itself is passed; a match at
                // i == fromIndex advances once.
                advanceMultiple(i - fromIndex)
                correctWordsIndexes.add(i)

                return
            }
        }
        // Nothing in the window matched, so the reader stays on the same word. Once index reaches
        // the end of allWords the window is empty, so every further word lands here.
        incrementAndCheckWrongTries()
        updateWordReadingStatus(word, false)
    }

    // return the last words index that we need to check (based on the current index and the skip option)
    private fun getFinalIndex(fromIndex: Int): Int {
        // Example with 10 words: from index 9 both branches stop at 10, so only word 9 is checked;
        // from 4 with skipping, words 4 and 5 are checked.
        return if (isSkipAvailable) {
            if (fromIndex + 2 > allWords.size) allWords.size else fromIndex + 2
        } else {
            if (fromIndex + 1 > allWords.size) allWords.size else fromIndex + 1
        }
    }

    private fun advanceMultiple(times: Int) {
        if (chapterFinished) {
            return
        }

        if (times > 0) {
            incrementSkipCounter()
        } else {
            decrementSkipCounter()
        }

        for (i in 0..times) {
            Timber.e("SPEECH RESULTS ADVANCED")
            if (times == i) {
                advance()
            } else {
                advance(isSkipped = true)
            }
        }
    }

    private fun incrementSkipCounter() {
        // The counter stops at MAX_WORDS_SKIPPED, and reaching it disables the skip window, so
        // getFinalIndex checks only the current word.
        if (wordsSkippedCounter < MAX_WORDS_SKIPPED) {
            wordsSkippedCounter ++
            listener.onCountersChanged(wordsSkippedCounter, CountType.SKIPPED_CONSECUTIVE_WORDS)
        }

        if (wordsSkippedCounter >= MAX_WORDS_SKIPPED) {
            isSkipAvailable = false
        }
    }

    private fun decrementSkipCounter() {
        // Acts only after skipping was disabled: an in-place match then zeroes the counter and
        // allows skipping again. While skipping is available the counter is left as is.
        if (isSkipAvailable) {
            return
        }

        wordsSkippedCounter = 0
        listener.onCountersChanged(wordsSkippedCounter, CountType.SKIPPED_CONSECUTIVE_WORDS)
        isSkipAvailable = true
    }

    override fun updateHighlighting() {
        // An index equal to the size means every word was read and ends the chapter; a larger
        // index does nothing.
        if (index > allWords.size) return

        if (allWords.size == index) finishAndSendLogs()
        else {
            listener.updateHighlight(
                (allWords[index] as Word).startIndex,
                sentences[sentenceIndex].endIndex
            )
            listener.highlightWord(index)
        }
    }

    override fun getSentenceHighlightText(): String {
        return if (chapterFinished) "" else chapterText.substring((allWords[index] as Word).startIndex, sentences[sentenceIndex].endIndex)
    }

    override fun updateWordReadingStatus(spokenWord: String, isCorrect: Boolean, wordIndex: Int) {
        super.updateWordReadingStatus(spokenWord, isCorrect, wordIndex)

        if (wordIndex >= allWords.size) return

        listener.addWordToQueue(allWords[wordIndex] as Word, isCorrect, spokenWord)
    }
}
