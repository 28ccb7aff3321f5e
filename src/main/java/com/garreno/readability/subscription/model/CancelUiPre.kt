/*
 * Holds two texts that Gson reads from the keys buttontext and subscriptiontext.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The SerializedName keys, not the property names, bind the JSON.
 */
data class CancelUiPre(
    @SerializedName("buttontext")
    val subscriptionTitle: String,
    @SerializedName("subscriptiontext")
    val subscriptionInfo: String
) : Serializable
