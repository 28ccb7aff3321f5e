/*
 * One sentence from a spelling result, where Gson maps the JSON keys rangeInText, text and words
 * to the renamed fields.
 */
package com.garreno.readability.core.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SpellingModel(
    @SerializedName("rangeInText") val sentenceRange: SpellingRange,
    @SerializedName("text") val sentenceText: String,
    @SerializedName("words") val spellingWords: List<SpellingWord>
) : Serializable
