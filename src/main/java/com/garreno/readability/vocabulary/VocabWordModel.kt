/*
 * Serializable vocabulary entry whose fields all default, so an empty instance can be built
 * without arguments.
 */
package com.garreno.readability.vocabulary

import java.io.Serializable

data class VocabWordModel(
    var bids: String = "",
    var chid: Int = 0,
    var cvwid: Int = 0,
    var defs: String = "",
    var refs: String = "",
    var vwid: Int = 0,
    var word: String = "",
    var worddef: String = "",
    var wordref: String = "",
    var booktitle: String = "",
    var partofspeech: String = "",
    var rawpronciation: String = "",
    var isSelected: Boolean = false,
    var isBookModel: Boolean = false
) : Serializable, Comparable<String> {

    /**
     * Compares only the word field against a plain String, case-sensitively, so "apple" sorts
     * before "banana".
     */
    override fun compareTo(other: String): Int {
        return word.compareTo(other)
    }
}
