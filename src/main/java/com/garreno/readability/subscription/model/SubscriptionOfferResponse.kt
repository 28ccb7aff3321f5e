/*
 * Lets Gson unwrap a response whose data key holds a PlanModelInfo, exposed as offerData.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class SubscriptionOfferResponse(
	@SerializedName("data")
	val offerData: PlanModelInfo
) : Serializable
