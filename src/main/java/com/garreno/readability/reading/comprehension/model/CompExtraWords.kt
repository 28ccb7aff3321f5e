/*
 * Holds one string read from the JSON key words, extending BaseModel and marked Serializable.
 */
package com.garreno.readability.reading.comprehension.model

import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CompExtraWords(
        @SerializedName("words") val words: String
) : BaseModel(), Serializable
