/*
 * Maps each word to a set of the other words in the same SoundexItem list, flattened across all
 * items.
 */
package com.garreno.readability.reading

import com.garreno.readability.core.data.model.SoundexItem
import java.util.Dictionary
import java.util.Hashtable

object SimilarDictionaryUtils {

    fun createDictionary(soundexList: ArrayList<SoundexItem>?): Dictionary<String, Dictionary<String, Boolean>>? {
        // Null or empty input returns null, not an empty dictionary.
        if (soundexList.isNullOrEmpty()) return null
        val dictionary = Hashtable<String, Dictionary<String, Boolean>>()
        soundexList.forEach { item ->
            item.wordList.forEach { word ->
                val wordDictionary = Hashtable<String, Boolean>()
                item.wordList.forEach { otherWord ->
                    if (otherWord != word) {
                        wordDictionary.put(otherWord, true)
                    }
                }
                // Later items overwrite earlier ones: groups [a,b] then [a,c] leave a mapped only
                // to c.
                dictionary.put(word, wordDictionary)
            }
        }
        return dictionary
    }
}
