/*
 * Integer span that Gson reads from the JSON keys length and location.
 */
package com.garreno.readability.core.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SpellingRange(
    @SerializedName("length") val length: Int,
    @SerializedName("location") val location: Int
) : Serializable
