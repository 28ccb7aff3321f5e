/*
 * Holds a cancel-survey reply read by Gson, and is Serializable so it can be passed whole.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The event id and offer data may be null; message and status code are non-null.
 */
data class CancelRebuttalInfoModel(
    @SerializedName("cancelsurveyeventid") val cancelEventId: String?,
    @SerializedName("data") val data: CancelOfferModel?,
    val message: String,
    @SerializedName("statuscode") val statusCode: String
) : Serializable
