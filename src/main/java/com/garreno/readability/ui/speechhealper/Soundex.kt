/*
 * Builds a four-character Soundex-style code from the uppercased first letter and then
 * consonant-group digits, padded with zeros or cut to length.
 */
package com.garreno.readability.ui.speechhealper

import java.util.Locale

/**
 * This is a soundex algorithm
 */
object Soundex {

    fun getSoundexCode(s: String): String {
        val upperCased = s.uppercase(Locale.getDefault())
        var result = "${upperCased[0]}"
        // Vowels and other unmapped letters return an empty code that resets prevCode, so a
        // repeated digit collapses only when its letters are adjacent; BOB gives B100.
        var prevCode = "7"
        for (i in 1 until s.length) {
            val code = getCode(s.uppercase(Locale.getDefault())[i])
            if (code.isNotEmpty() && code != prevCode) result += code
            prevCode = code
        }
        result += "0000"
        return result.substring(0, 4)
    }

    private fun getCode(char: Char): String {
        when(char) {
            'B', 'F', 'P', 'V' -> return "1"
            'C', 'G', 'J', 'K', 'Q', 'S', 'X', 'Z' -> return "2"
            'D', 'T' -> return "3"
            'L' -> return "4"
            'M', 'N' -> return "5"
            'R' -> return "6"
        }
        return ""
    }

}
