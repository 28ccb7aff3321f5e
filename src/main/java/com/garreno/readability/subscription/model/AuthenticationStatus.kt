/*
 * Server response that Gson maps from lowercase JSON keys: subscription state, a navigation URL,
 * the cancel-flow UI and an optional payless-trial block.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AuthenticationStatus(
    @SerializedName("subscriptionstatus")
    val subscriptionStatus: String,
    @SerializedName("status")
    val status: Int,
    @SerializedName("navigateto")
    val navigateToUrl: String = "",
    @SerializedName("cancelui")
    val cancelUiResponse: CancelUiResponse,
    @SerializedName("paylesstrial")
    val paylessTrialModel: PaylessTrialModel?
) : Serializable
