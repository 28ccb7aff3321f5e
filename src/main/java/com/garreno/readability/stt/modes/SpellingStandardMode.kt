/*
 * Scores a spelling exercise from speech-recognition results. Partial results are diffed against
 * the previous partial so that only newly heard words are matched against the current word's
 * spelling, either advancing or counting a wrong try. Final results then re-check the words the
 * partials did not consume, and partialWordsCounter marks how many to skip. In accuracy mode, a
 * match on a single-spelling word waits for listener.getResultAccuracy, which leads to
 * checkResultAccuracy. Highlighting follows index, and the chapter ends when index reaches
 * allWords.size.
 */
package com.garreno.readability.stt.modes

import com.garreno.readability.core.data.model.SpellingWord
import com.garreno.readability.core.utils.DiffMatchPatch
import com.sksamuel.diffpatch.DiffMatchPatch.Operation
import com.garreno.readability.stt.model.MatchType
import com.garreno.readability.stt.utils.WordsUtils
import com.garreno.readability.ui.utils.SpeechUtils
import com.garreno.readability.ui.utils.StringFormatUtil
import com.zenvovio.keenasr.KASRResult
import timber.log.Timber
import kotlin.math.roundToInt

class SpellingStandardMode(listener: FlowListener) : SpellingBaseMode(listener) {

    /**
     * Accuracy mode is switched on here, so a plain match in handlePartialResults is not accepted
     * until checkResultAccuracy grades it.
     */
    init {
        accuracyMode = true
        updateMaxWrongTries()
    }

    override fun updateMaxWrongTries() {
        maxWrongTries = SpeechUtils.getMaxWrongTries(false)
    }

    override fun getRepeatsNumber(): Int = 2

    /**
     * Grades only the last recognized word, and a result with no words changes nothing. The
     * comparison uses the unrounded value: with a threshold of 70, a score of 69.6 fails even
     * though the log shows 70.
     */
    override fun checkResultAccuracy(result: KASRResult, accuracy: Int) {
        if (index < allWords.size) {
            if (result.words.isNotEmpty()) {
                val word = result.words.last()
                Timber.e(word.text + " " + word.confidence + " " + accuracy)
                val resultAccuracy = getWordAccuracy(word)
                listener.printLogs(word.text, resultAccuracy.roundToInt())
                if (resultAccuracy >= accuracy) {
                    updateWordReadingStatus(word.text, true)
                    advance()
                } else {
                    spellingIndex = 0
                    incrementAndCheckWrongTries()
                    updateWordReadingStatus(word.text, false)
                }
            }
        }
    }

    override fun handlePartialResults(result: String) {
        // Only INSERT segments are kept, so text already present in the previous partial is not
        // scored twice. previousResult is stored raw, before cleanup, and the next call diffs
        // against it.
        val wordsDiff = DiffMatchPatch.getInstance().diff_main(previousResult.trim(), result.trim())
        previousResult = result
        DiffMatchPatch.getInstance().diff_cleanupSemantic(wordsDiff)
        var newWords = ""
        for (i in  wordsDiff) {
            if (i.operation == Operation.INSERT) {
                if (newWords.isNotEmpty()) {
                    newWords += " "
                }
                newWords += i.text
            }
        }
        Timber.e("SPEECH RESULT NEW WORDS FROM DIFF $newWords")
        val wordsFromPartialResult = StringFormatUtil.parseWordsFromKeen(newWords)
        // A partial that adds no parsable words still counts as a wrong try.
        if (wordsFromPartialResult.isEmpty()) {
            incrementAndCheckWrongTries()
            return
        }
        for (resultWord in wordsFromPartialResult) {
            if (index >= allWords.size) break
            // Optional words are accepted whatever was said.
            if ((allWords[index] as SpellingWord).isOptional) {
                updateWordReadingStatus(resultWord, true)
                advance()
                partialWordsCounter++
                continue
            }
            val correct = (allWords[index] as SpellingWord).spelling[spellingIndex]
            val matchType  = WordsUtils.areWordsSimilar(resultWord, correct, similarWordsDictionary, shouldSkipCount > 0)
            if (matchType == MatchType.NOT_MATCHED) {
                spellingIndex = 0
                incrementAndCheckWrongTries()
                updateWordReadingStatus(resultWord, false)
                continue
            } else {
                // For a word with several spelling entries, the first match advances the word and
                // stops reading the rest of this partial.
                if ((allWords[index] as SpellingWord).spelling.size > 1) {
                    advance()
                    partialWordsCounter++
                    updateWordReadingStatus(resultWord, true)
                    break
                }
                if (accuracyMode) {
                    // Wait for the full word
                    if (resultWord.last() != '-') {
                        listener.getResultAccuracy()
                    }
                    break
                } else {
                    if (matchType == MatchType.INCOMPLETE_MATCH) {
                        updateWrongWords(index, true)
                    }
                    advance()
                    partialWordsCounter++
                }
            }
        }
    }

    override fun updateHighlighting() {
        // Only index equal to the size finishes the chapter and sends logs; a larger index does
        // nothing.
        if (index > allWords.size) return
        if (allWords.size == index) {
            finishAndSendLogs()
        } else {
            listener.updateHighlight((allWords[index] as SpellingWord).wordRange.location, (allWords[index] as SpellingWord).wordRange.location + (allWords[index] as SpellingWord).text.length)
        }
    }
    override fun getSentenceHighlightText(): String {
        if (chapterFinished) {
            return ""
        }
        // Needs index to stay within allWordsText unless the chapter is finished.
        return allWordsText[index]
    }

    override fun handleFinalResults(results: ArrayList<String>) {
        super.handleFinalResults(results)
        spokenResultsCache = results
        val wordsFromSpellingWord = WordsUtils.getWordsFromSentence(results[0])
        // If the partials already matched as many words as the first hypothesis holds, nothing is
        // rechecked. For example, three matched words and results[0] "a b c" return at once.
        if (partialWordsCounter == wordsFromSpellingWord.size) {
            partialWordsCounter = 0
            return
        }
        // Every hypothesis is scanned, skipping partialWordsCounter words. The counter grows while
        // matching, so later hypotheses skip more. Misses here do not add wrong tries, unlike in
        // the partial path.
        for (result in results) {
            val newWords = WordsUtils.getNewWords(result, partialWordsCounter)
            for (resultWord in newWords) {
                if (index >= allWords.size) return
                val correct =
                    (allWords[index] as SpellingWord).spelling[spellingIndex]
                val matchType =
                    WordsUtils.areWordsSimilar(resultWord, correct, similarWordsDictionary, shouldSkipCount > 0)
                if (matchType == MatchType.NOT_MATCHED) {
                    updateWordReadingStatus(resultWord, false)
                    continue
                }
                if (matchType == MatchType.INCOMPLETE_MATCH) {
                    updateWrongWords(index, true)
                }
                advance()
                partialWordsCounter++
                updateWordReadingStatus(resultWord, true)
            }
        }
        // The reset makes the next utterance count its consumed words from zero.
        partialWordsCounter = 0
    }

}
