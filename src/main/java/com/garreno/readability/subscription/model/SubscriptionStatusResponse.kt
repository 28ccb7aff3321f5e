/*
 * Lets Gson unwrap a response whose data key holds one StatusData object.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class SubscriptionStatusResponse(
    @SerializedName("data")
    val data : StatusData
) : Serializable
