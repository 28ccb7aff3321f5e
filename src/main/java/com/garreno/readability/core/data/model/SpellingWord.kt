/*
 * Describes one word of a text as Gson reads it from JSON: where it sits in the whole text and in
 * its sentence, its text, its accepted spellings and its type.
 */
package com.garreno.readability.core.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * similarWords has no SerializedName, so Gson uses the field name as its JSON key, and the map can
 * be reassigned after parsing.
 */
data class SpellingWord(@SerializedName("isOptional") val isOptional: Boolean,
                        @SerializedName("rangeInText") val wordRange: SpellingRange,
                        @SerializedName("rangeInSentence") val wordRangeInSentence: SpellingRange,
                        @SerializedName("text") val text: String,
                        @SerializedName("spelling") val spelling: ArrayList<String>,
                        @SerializedName("type") val wordType: String,
                        var similarWords: HashMap<String, Boolean>? = null) : Serializable
