/*
 * Serializable holder for a list of VocabWordModel entries, empty by default.
 */
package com.garreno.readability.vocabulary

import java.io.Serializable

data class VocabWords(
    var words: ArrayList<VocabWordModel> = ArrayList(0)
) : Serializable
