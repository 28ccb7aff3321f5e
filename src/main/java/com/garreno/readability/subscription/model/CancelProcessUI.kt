/*
 * Text and settings for the cancellation form, mapped by Gson from lowercase JSON keys. It holds
 * headings, the Reason entries of the kind ReasonsAdapter shows, hints for the phone and feedback
 * fields, the cancel button label, a cancel URL, and the confirmation and success messages.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CancelProcessUI(
    @SerializedName("title")
    val title: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("reasontext")
    val reasonText: String,
    @SerializedName("reasons")
    val reasons: List<Reason>,
    @SerializedName("phonetitle")
    val phoneTitle: String,
    @SerializedName("phoneplaceholder")
    val phoneHint: String,
    @SerializedName("feedbacktitle")
    val feedbackTitle: String,
    @SerializedName("feedbackplaceholder")
    val feedbackHint: String,
    @SerializedName("cancelbuttontext")
    val cancelButtonText: String,
    @SerializedName("cancelurl")
    val cancelWebViewUrl: String,
    @SerializedName("ccconfirmationmessage")
    val cancelConfirmationMessage: String,
    @SerializedName("cccancelsuccessmessage")
    val cancelSuccessMessage: String
): Serializable
