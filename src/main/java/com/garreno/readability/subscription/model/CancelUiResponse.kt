/*
 * Groups three nested cancel-flow UI objects that Gson parses from the keys pre, veiw and cancel.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The key "veiw" must match the incoming JSON exactly, or that field stays unset.
 */
data class CancelUiResponse(
    @SerializedName("pre")
    val preUi: CancelUiPre,
    @SerializedName("veiw")
    val manageSubscriptionUi: ManageSubscriptionUiResponse,
    @SerializedName("cancel")
    val cancelProcessUi: CancelProcessUI
) : Serializable
