/*
 * Subscription expiration payload; Gson maps the lowercase JSON keys onto these camel-case
 * properties.
 */
package com.garreno.readability.settings.subscription.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class SubscriptionExpirationModel(

    @SerializedName("expirationdate") val expirationDate: String,

    @SerializedName("settoexpire") val setToExpire: Boolean

) : Serializable
