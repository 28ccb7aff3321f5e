/*
 * Gson-mapped container for book vocabulary words and global vocabulary words, either of which may
 * be null.
 */
package com.garreno.readability.vocabulary

import com.google.gson.annotations.SerializedName

data class VocabularyResponseContainer(

    @SerializedName("bookvocabwords")
    val bookVocabWords: ArrayList<VocabWordModel>?,

    @SerializedName("globalvocabwords")
    val globalVocabWords: ArrayList<VocabWordModel>?

)
