package com.garreno.readability.stt.modes

import com.garreno.readability.core.data.model.SpellingWord
import com.garreno.readability.core.utils.DiffMatchPatch
import com.sksamuel.diffpatch.DiffMatchPatch.Operation
import com.garreno.readability.stt.model.CountType
import com.garreno.readability.stt.model.MatchType
import com.garreno.readability.stt.model.Word
import com.garreno.readability.stt.utils.WordsUtils
import com.garreno.readability.ui.utils.SpeechUtils
import com.garreno.readability.ui.utils.StringFormatUtil
import com.zenvovio.keenasr.KASRResult
import timber.log.Timber

class SpellingAdvancedMode(
    listener: BaseMode.FlowListener,
    private val withDiff: Boolean
) : SpellingBaseMode(listener) {

    companion object {
        private const val MAX_WORDS_SKIPPED = 2
    }

    private var startIndex = 0
    private var checkBackward: Boolean = false
    private var lastSpeechResults: ArrayList<String>
    private val correctWordsIndexes: ArrayList<Int>
    private val incompleteWordIndexes: ArrayList<Int>

    init {
        updateMaxWrongTries()
        correctWordsIndexes = ArrayList(0)
        incompleteWordIndexes = ArrayList(0)
        lastSpeechResults = ArrayList(0)
    }

    override fun getRepeatsNumber(): Int =
        2

    override fun updateMaxWrongTries() {
        maxWrongTries = SpeechUtils.getMaxWrongTries(true)
    }

    override fun handlePartialResults(result: String) {
        if (withDiff) {
            handleResultsWithDiff(result)
        } else {
            // The cast requires parseWordsFromKeen to return an ArrayList; any other List type
            // throws ClassCastException.
            val wordsList = StringFormatUtil.parseWordsFromKeen(result) as ArrayList<String>
            val newWords = getNewWords(lastSpeechResults, wordsList)
            compareAndUpdate(newWords)
            // Stored so the next partial hypothesis yields only the words added since this one.
            lastSpeechResults = wordsList
        }
    }

    private fun compareAndUpdate(words: List<String>) {
        for (word in words) {
            partialWordsCounter++
            compareWithNextWords(word, index)
        }
        val wrongWordsList: ArrayList<Pair<Word, Boolean>> = getWrongWords()
        updateWrongWords(wrongWordsList)
        // The next batch starts where matching stopped, and the index lists only ever cover one
        // batch.
        startIndex = index
        correctWordsIndexes.clear()
        incompleteWordIndexes.clear()
    }

    /**
     * Multiset difference: each word already in lastWords cancels one occurrence there, so
     * repeated words still count. For last ["the","cat"] and new ["the","cat","the"] the result is
     * ["the"]. lastWords is used up in the process.
     */
    private fun getNewWords(
        lastWords: ArrayList<String>,
        newWords: ArrayList<String>
    ): ArrayList<String> {
        val resultList = ArrayList<String>()

        for (item in newWords) {
            if (!lastWords.contains(item)) {
                resultList.add(item)
            } else {
                lastWords.removeAt(lastWords.indexOf(item))
            }
        }
        return resultList
    }

    private fun handleResultsWithDiff(result: String) {
        val dmp = DiffMatchPatch.getInstance()
        val diff = dmp.diff_main(previousResult, result)
        previousResult = result
        // Semantic cleanup merges character-level edits so insertions hold whole words rather than
        // fragments.
        dmp.diff_cleanupSemantic(diff)

        var insertions = ""

        // Only inserted segments count as new speech; equal or deleted text from the previous
        // hypothesis is ignored.
        diff.forEach {
            if (it.operation == Operation.INSERT) {
                val space = if (insertions.isNotEmpty()) " " else ""
                insertions += space + it.text

            }
        }
        Timber.e("SPEECH RESULT NEW WORDS FROM DIFF $insertions")
        listener.newWords(insertions)

        val wordsList = StringFormatUtil.parseWordsFromKeen(insertions)

        // A result that adds no words counts as a wrong try.
        if (wordsList.isEmpty()) {
            incrementAndCheckWrongTries()
        } else {
            compareAndUpdate(wordsList)
        }
    }

    override fun handleFinalResults(results: ArrayList<String>) {
        // Only the first hypothesis is used; an empty list throws.
        handlePartialResults(results[0])
        initCounters()
    }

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
        incompleteWordIndexes.clear()
    }

    private fun getBiggestIndex(): Int {
        var max = 0
        for (index in correctWordsIndexes) {
            if (index > max) max = index
        }
        for (index in incompleteWordIndexes) {
            if (index > max) max = index
        }
        return max
    }

    private fun getWrongWords(): ArrayList<Pair<Word, Boolean>> {
        val list: ArrayList<Pair<Word, Boolean>> = ArrayList(0)
        val biggestIndex = getBiggestIndex()

        // biggestIndex is exclusive, so the farthest matched word itself is never reported. Words
        // in between are wrong when incomplete (true) or never matched (false). With no recorded
        // indexes biggestIndex is 0 and nothing is returned.
        for (wordIndex in startIndex until biggestIndex) {
            val spellingWord = allWords[wordIndex] as SpellingWord
            if (incompleteWordIndexes.contains(wordIndex)) {
                list.add(Pair(Word(spellingWord.text, spellingWord.wordRange.location), true))
            } else if (!correctWordsIndexes.contains(wordIndex)) {
                list.add(Pair(Word(spellingWord.text, spellingWord.wordRange.location), false))
            }
        }
        return list
    }

    private fun compareWithNextWords(word: String, fromIndex: Int) {
        val finalIndex = getFinalIndex(fromIndex)

        if (checkBackward) {
            // A spelling is in progress: search from the farthest reachable word back to the current one
            for (i in finalIndex - 1 downTo fromIndex) {
                if (matchFound(fromIndex, word, i)) return
            }
            checkBackward = false
            incrementAndCheckWrongTries()
            updateWordReadingStatus(word, false)
            return
        }

        for (i in fromIndex until finalIndex) {
            if (matchFound(fromIndex, word, i)) return
        }
        incrementAndCheckWrongTries()
        updateWordReadingStatus(word, false)
    }

    // An unmatched optional word is treated as matched
    private fun matchFound(fromIndex: Int, word: String, i: Int): Boolean {
        val currentWord = allWords[i] as SpellingWord
        val type = WordsUtils.areWordsSimilar(
            word,
            currentWord.spelling[if (spellingIndex > currentWord.spelling.lastIndex) currentWord.spelling.lastIndex else spellingIndex],
            similarWordsDictionary,
            shouldSkipCount > 0
        )

        // A failed candidate restarts the spelling from its first entry.
        if (type == MatchType.NOT_MATCHED && !currentWord.isOptional) {
            spellingIndex = 0
            return false
        }

        if (type == MatchType.INCOMPLETE_MATCH) {
            updateWordReadingStatus(word, true)
            advanceMultiple(i - fromIndex, i, true)
            return true
        }

        updateWordReadingStatus(word, true)
        advanceMultiple(i - fromIndex, i)
        return true
    }

    /**
     * A word is recorded only once its whole spelling has been spoken.
     */
    private fun addCorrectIndex(index: Int) {
        if (spellingIndex == 0) {
            correctWordsIndexes.add(index)
        }
    }

    /**
     * Candidates are the current word plus one more while skipping is allowed, capped at the word
     * count.
     */
    private fun getFinalIndex(fromIndex: Int): Int {
        return if (isSkipAvailable) {
            val finalIndex = fromIndex + 2
            if (finalIndex > allWords.size) allWords.size
            else finalIndex
        } else {
            val finalIndex = fromIndex + 1
            if (finalIndex > allWords.size) allWords.size
            else finalIndex
        }
    }

    private fun advanceMultiple(times: Int, index: Int, isIncomplete: Boolean = false) {

        if (chapterFinished) return

        if (times > 0) {
            // times is at most 1 because getFinalIndex looks no more than two words ahead. When
            // this entry completes the next word's spelling, the current word is skipped and the
            // next one is matched. Otherwise the partial spelling is kept without moving index,
            // and checkBackward makes the next word look at the farther word first.
            if ((allWords[index] as SpellingWord).spelling.size == spellingIndex + 1) {
                checkBackward = false
                advance(true)
                advance()
                incrementSkipCounter()
                if (isIncomplete) {
                    incompleteWordIndexes.add(index)
                    updateWrongWords(index, true)
                } else {
                    addCorrectIndex(index)
                }
                spellingIndex = 0
            } else {
                checkBackward = true
                spellingIndex++
            }
        } else {
            // The word at index matched in place. An incomplete match is reported at once, and the
            // run of consecutive skips ends.
            if (isIncomplete) {
                incompleteWordIndexes.add(index)
                updateWrongWords(index, true)
            }
            checkBackward = false
            decrementSkipCounter()
            advance()
        }
    }

    private fun incrementSkipCounter() {
        // After MAX_WORDS_SKIPPED (2) consecutive matches made by skipping, look-ahead is
        // disabled. Only the current word can then match until one matches in place.
        if (wordsSkippedCounter < MAX_WORDS_SKIPPED) {
            wordsSkippedCounter++
            listener.onCountersChanged(wordsSkippedCounter, CountType.SKIPPED_CONSECUTIVE_WORDS)
        }

        if (wordsSkippedCounter >= MAX_WORDS_SKIPPED) {
            isSkipAvailable = false
        }
    }

    /**
     * Resets the count to zero rather than decrementing it, and re-enables skipping.
     */
    private fun decrementSkipCounter() {
        if (isSkipAvailable) {
            wordsSkippedCounter = 0
            listener.onCountersChanged(wordsSkippedCounter, CountType.SKIPPED_CONSECUTIVE_WORDS)
        } else {
            wordsSkippedCounter = 0
            listener.onCountersChanged(wordsSkippedCounter, CountType.SKIPPED_CONSECUTIVE_WORDS)
            isSkipAvailable = true
        }
    }

    override fun checkResultAccuracy(result: KASRResult, accuracy: Int) {
        // Do nothing
    }

    override fun updateHighlighting() {
        if (index > allWords.size) return

        // An index equal to the word count means every word is done, so the chapter finishes
        // instead of highlighting.
        if (allWords.size == index) {
            finishAndSendLogs()
            return
        }

        listener.updateHighlight(
            (allWords[index] as SpellingWord).wordRange.location,
            sentences[sentenceIndex].endIndex
        )
    }

    override fun getSentenceHighlightText(): String {
        if (chapterFinished) return ""
        return chapterText.substring(
            (allWords[index] as SpellingWord).wordRange.location,
            sentences[sentenceIndex].endIndex
        )
    }

    override fun updateWordReadingStatus(spokenWord: String, isCorrect: Boolean, wordIndex: Int) {
        super.updateWordReadingStatus(spokenWord, isCorrect, wordIndex)

        if (wordIndex >= allWords.size) return

        val currentWord = (allWords[wordIndex] as SpellingWord).text
        val wordRangeStartIndex = (allWords[wordIndex] as SpellingWord).wordRange.location
        listener.addWordToQueue(Word(currentWord, wordRangeStartIndex), isCorrect, spokenWord)
    }
}
