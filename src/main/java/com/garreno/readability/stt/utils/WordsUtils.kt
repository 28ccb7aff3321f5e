/*
 * Splits sentences into words and decides whether a spoken word matches a written word, as a
 * MatchType. For a hyphenated written word, the whole word is compared first and then each part,
 * by calling areWordsSimilar again. Other words go through the Similarex check, strict or loose.
 * If that fails, the optional nested dictionary is the fallback.
 */
package com.garreno.readability.stt.utils

import com.garreno.readability.stt.model.MatchType
import com.garreno.readability.ui.speechhealper.Similarex
import com.garreno.readability.ui.utils.ListUtils
import com.garreno.readability.ui.utils.SpeechUtils
import com.garreno.readability.ui.utils.StringFormatUtil
import java.util.Dictionary
import java.util.Locale
import timber.log.Timber

object WordsUtils {

    /**
     * Prepares a list from words of a sentence
     * @param sentence String
     * @return List<String>
     */
    internal fun getWordsFromSentence(sentence: String): List<String> {
        // The parsed words are copied into a new mutable ArrayList before it is returned.
        val sentenceWords = ArrayList<String>(0)
        val wordsList = StringFormatUtil.parseWords(sentence)
        sentenceWords.addAll(wordsList)
        return sentenceWords
    }


    /**
     * Gets the list of new words from the list of words, skipping the first wordsToIgnore words
     * @param result String
     * @param wordsToIgnore Int
     * @return List<String>
     */
    internal fun getNewWords(result: String, wordsToIgnore: Int): List<String> {
        val wordsFromSentence = getWordsFromSentence(result)
        return ListUtils.sublistSafely(wordsFromSentence, wordsToIgnore)
    }


    /**
     * Calculates the similarity between two words
     * @param spokenText String
     * @param writtenWord String
     * @return MatchType
     */
    internal fun areWordsSimilar(
        spokenText: String, writtenWord: String,
        dictionary: Dictionary<String, Dictionary<String, Boolean>>?,
        looseMatch: Boolean = false
    ): MatchType {
        val spokenWord = spokenText.lowercase(Locale.getDefault())

        // Only the first token that parseWords yields from writtenWord is compared.
        val parsedWrittenWord = StringFormatUtil.parseWords(writtenWord)[0]
        Timber.e("spokenWord= $spokenWord writtenWord = $parsedWrittenWord")

        // Recursion ends because each part from splitting on '-' contains no hyphen.
        if (isWrittenWordComposed(parsedWrittenWord)) {
            return compareWithComposedWord(spokenText, parsedWrittenWord, dictionary, looseMatch)
        } else {
            val mResult = SpeechUtils.checkWordsSimilarex(
                spokenWord,
                parsedWrittenWord,
                if (looseMatch)
                    Similarex.CloseMatch.LOOSE
                else
                    Similarex.CloseMatch.STRICT
            )

            // An empty spoken word never takes the Similarex result and always falls through to
            // the dictionary.
            if (spokenWord.isNotEmpty() && mResult != MatchType.NOT_MATCHED) {
                return mResult
            } else {
                // The lookup uses the unparsed writtenWord, lowercased, then the spoken word; a
                // null dictionary or a missing entry gives false and so NOT_MATCHED.
                val isDictionaryMatched = dictionary?.get(writtenWord.lowercase())?.get(
                    spokenWord.lowercase()
                ) ?: false
                return if (isDictionaryMatched) {
                    MatchType.MATCHED
                } else {
                    MatchType.NOT_MATCHED
                }
            }
        }
    }

    private fun compareWithComposedWord(
        spokenText: String,
        writtenWord: String,
        dictionary: Dictionary<String, Dictionary<String, Boolean>>?,
        looseMatch: Boolean = false
    ): MatchType {

        val otherWritteWord = ArrayList<String>(0)

        // The whole compound is compared first, trimmed and case-insensitive, so spoken
        // "well-known" matches written "Well-Known" at once.
        if (spokenText.lowercase(Locale.getDefault()).trim() == writtenWord.lowercase(
                Locale.getDefault()
            ).trim()
        )
            return MatchType.MATCHED

        otherWritteWord.addAll(writtenWord.split('-'))

        for (word in otherWritteWord) {
            val singleWordMTYpe = areWordsSimilar(
                spokenText,
                word,
                dictionary,
                looseMatch
            )

            // Only a MATCHED part counts; a part that returns any other MatchType is passed over,
            // and NOT_MATCHED is returned if no part matches. For example, spoken "cream" against
            // "ice-cream" matches on the second part.
            if (singleWordMTYpe == MatchType.MATCHED)
                return MatchType.MATCHED
        }

        return MatchType.NOT_MATCHED
    }

    private fun isWrittenWordComposed(writtenWord: String): Boolean {
        return writtenWord.contains('-')
    }

}
