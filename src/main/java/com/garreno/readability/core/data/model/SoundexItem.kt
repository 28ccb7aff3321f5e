/*
 * Serializable pairing of one Soundex code string with a list of words.
 */
package com.garreno.readability.core.data.model

import java.io.Serializable

data class SoundexItem(
    val soundEx: String,
    val wordList: ArrayList<String>
): Serializable
