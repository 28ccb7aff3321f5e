/*
 * Holds a prompt's count threshold and texts; since every parameter has a default, Gson can use
 * the no-arg constructor, so absent keys keep defaults.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class WrongWordsPrompt(
        @SerializedName("showaftercount") val showAfterCount : Int = 10,
        @SerializedName("description") val description : String = "I am having a hard time understanding you.",
        @SerializedName("buttonoktitle") val okButtonText : String = "Let's try again"
) : Serializable
