/*
 * Groups the two prompt configurations, which Gson reads from the "novttprompt" and
 * "wrongwordsprompt" JSON keys, into one Serializable value.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class VttPrompt(
        @SerializedName("novttprompt") val noVoicePrompt : NoVoicePrompt,
        @SerializedName("wrongwordsprompt") val wrongWordsPrompt : WrongWordsPrompt
) : Serializable
