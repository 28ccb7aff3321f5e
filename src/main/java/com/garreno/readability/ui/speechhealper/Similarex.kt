/*
 * Decides whether a spoken word matches a written one by comparing their Soundex codes, either
 * exactly (STRICT) or loosely (LOOSE).
 */
package com.garreno.readability.ui.speechhealper

import java.util.Locale

object Similarex {

    fun checkSimilarex(spokenWord: String, writtenWord: String, closeMatch: CloseMatch): Boolean {
        val spokenWordCode = Soundex.getSoundexCode(spokenWord.lowercase(Locale.getDefault()))
        val writtenWordCode = Soundex.getSoundexCode(writtenWord.lowercase(Locale.getDefault()))

        when (closeMatch) {
            CloseMatch.LOOSE -> {
                // A loose match is the same first letter and first digit, or, at equal length, the
                // same digits after the letter; for example, BOB (B100) matches ROB (R100) through
                // the second test.
                if (spokenWordCode.substring(0, 2) == writtenWordCode.substring(0, 2))
                    return true
                else if (spokenWordCode.length == writtenWordCode.length) {
                    if (spokenWordCode.substring(1) == writtenWordCode.substring(1)) {
                        return true
                    }
                }
            }
            CloseMatch.STRICT -> {
                if (spokenWordCode == writtenWordCode) {
                    return true
                }
            }
        }
        return false
    }

    enum class CloseMatch {
        STRICT,
        LOOSE
    }

}
