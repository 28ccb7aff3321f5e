/*
 * Runs a spelling exercise over a chapter, where each word is stepped through its list of spelling
 * units. `index` selects the word and `spellingIndex` selects the unit within it.
 * `updateChapterText` must run first: it resets `index`, loads the words from the chapter's
 * spelling list and locates the sentences in the chapter text. `advance` moves on by unit or by
 * word and then notifies the listener, counters, sentence tracking and highlighting. `currentWord`
 * and `getNextWordOrNull` read the same two indices.
 */
package com.garreno.readability.stt.modes

import com.garreno.readability.core.data.model.BookChapterModel
import com.garreno.readability.core.data.model.SpellingModel
import com.garreno.readability.core.data.model.SpellingWord
import com.garreno.readability.stt.model.CountType
import com.garreno.readability.stt.model.Sentence
import com.garreno.readability.stt.model.Word
import timber.log.Timber
import java.util.Dictionary

abstract class SpellingBaseMode(listener: BaseMode.FlowListener) : BaseMode(listener) {
    /**
     * Position inside the current word's spelling list; it returns to 0 once the word's last unit
     * is matched.
     */
    protected var spellingIndex = 0

    internal fun updateChapterText(chapterModel: BookChapterModel, dictionary: Dictionary<String, Dictionary<String, Boolean>>? = null) {
        chapterText = chapterModel.text
        similarWordsDictionary = dictionary
        index = 0
        initWords(chapterModel)
        initSentences(chapterText, chapterModel.textSentences)
    }

    private fun initSentences(chapterText: String, sentencesList: List<String>) {
        var fromIndex = 0
        sentencesList.forEach {
            // Drops each sentence's last character, so "Hi there." is searched as "Hi there". The
            // search ignores case and starts after the previous match, so repeated sentences map
            // to successive occurrences, and a sentence that is not found gets no entry.
            val substring = it.substring(0, it.length - 1)
            val startIndex = chapterText.indexOf(substring, fromIndex, true)
            if (startIndex >= 0) {
                fromIndex = startIndex + substring.length
                sentences.add(Sentence(substring, startIndex, fromIndex))
            }
        }
    }

    private fun initWords(chapter: BookChapterModel) {
        // A null spelling list throws here.
        chapter.spellingList!!.forEach { addSentenceWords(it) }
    }

    private fun addSentenceWords(sentence: SpellingModel) {
        sentence.spellingWords.forEach { spellingWord ->
            allWords.add(spellingWord)
            allWordsText.add(spellingWord.text)
        }
    }

    override fun getNextWordOrNull(): String? {
        val nextWordIndex = index
        // Returns the spelling unit at `spellingIndex` of the word at `index`, or null once
        // `index` is out of range.
        return if (nextWordIndex > allWordsText.lastIndex || nextWordIndex < 0) null
        else (allWords[nextWordIndex] as SpellingWord).spelling[spellingIndex]
    }

    override fun advance(isSkipped: Boolean, notMatched: Boolean) {
        if (index <= allWordsText.size) {
            // A skip sets the word's status to "skip", moves to the next word and clears the
            // wrong-try count.
            if (isSkipped) {
                updateWordReadingStatus("skip", false)
                index++
                wrongTries = 0
                listener.advance(getNextWordOrNull(), if (notMatched) "not_matched" else "skipped")
            } else {
                // For a word spelled ["c","a","t"], the third match makes `spellingIndex` 3, which
                // equals the size, so the counters reset and the next word begins.
                spellingIndex++

                if (spellingIndex >= (allWords[index] as SpellingWord).spelling.size) {
                    Timber.e("Advanced")
                    shouldSkipCount = 0
                    listener.onCountersChanged(shouldSkipCount, CountType.SKIP_TRIES)
                    wrongTries = 0
                    spellingIndex = 0
                    index++
                }

                listener.advance(getNextWordOrNull(), "matched")
            }
        }

        listener.onCountersChanged(wrongTries, CountType.MATCH_TRIES)
        checkSentenceEnd()
        updateHighlighting()
    }

    override val currentWord: String
        get() = if (readingStarted && !chapterFinished && !allWordsText.isEmpty()) {
            // Past the last word, this shows that word's full text instead of a unit.
            if (index >= allWordsText.size) {
                allWordsText.last()
            } else {
                val word = allWords[index] as SpellingWord

                if (spellingIndex >= word.spelling.size) {
                    word.spelling.last()
                } else {
                    word.spelling[spellingIndex]
                }
            }
        } else {
            ""
        }

    private fun checkSentenceEnd() {
        if (index >= allWords.size) return
        val currentSpellingWord = allWords[index] as SpellingWord
        // Moves on by at most one sentence per call, once the current word starts beyond the
        // sentence's end offset.
        if (currentSpellingWord.wordRange.location > sentences[sentenceIndex].endIndex) {
            sentenceIndex++
            listener.sentenceFinished()
        }
    }

    override fun updateWrongWords(index: Int, isIncomplete: Boolean) {
        if (index >= allWords.size) return
        val spellingWord = allWords[index] as SpellingWord
        // Records the word text with its start location and the incomplete flag, then sends the
        // whole list to the listener.
        wrongWordsList.add(Pair(Word(spellingWord.text, spellingWord.wordRange.location), isIncomplete))
        listener.updateWrongWordsList(wrongWordsList)
    }
}
