/*
 * Retention offer shown while cancelling, mapped by Gson from JSON. It holds the accept and
 * decline button titles, the offer code and processor, and a message. Discount text, price and
 * duration may be null.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CancelOfferModel(
    @SerializedName("noofferbuttontitle")
    val cancelOfferButtonTitle: String,
    @SerializedName("offerbuttontitle")
    val applyOfferBtnText: String,
    @SerializedName("offercode")
    val offerCode: String,
    @SerializedName("offerprocessor")
    val offerProcessor: String,
    @SerializedName("discounttext")
    val discountText: String?,
    @SerializedName("discountedprice")
    val discountedPrice: String?,
    @SerializedName("discountduration")
    val discountDuration: String?,
    @SerializedName("textmessage")
    val offerMessage: String
): Serializable
