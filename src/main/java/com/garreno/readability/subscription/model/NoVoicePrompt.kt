/*
 * Carries a count, a message, a button label and nested InfoDialogDetails read from JSON by Gson,
 * each with a default value.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Because every parameter has a default, Kotlin emits a no-arg constructor that Gson uses, so keys
 * absent from the JSON keep these defaults.
 */
data class NoVoicePrompt(
    @SerializedName("showaftercount")
    val showAfterCount: Int = 2,
    @SerializedName("description")
    val description: String = "I cannot hear you? Are you still there?",
    @SerializedName("buttonoktitle")
    val okButtonText: String = "Yes",
    @SerializedName("buttoninfodetails")
    val infoDialogDetails: InfoDialogDetails = InfoDialogDetails()
) : Serializable
