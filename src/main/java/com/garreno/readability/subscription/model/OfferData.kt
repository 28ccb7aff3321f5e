/*
 * Holds one subscription offer for Gson, which reads each property from the JSON key of the same
 * name, except planInfo, which comes from "annualplan".
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Java serialization also walks into planInfo, so PlanModelInfo has to stay Serializable.
 */
data class OfferData(
    val discountedpricemonthly: String,
    val discountpercent: Int,
    val title: String,
    val subhead: String,
    val producttype: String,
    val googleproductid: String,
    val trialenddate: String,
    val showoffer: Boolean,
    val price: String,
    val strikeannualprice: Float,
    val pricefrequency: String,
    val restore: Boolean,
    val trialdays: Int,
    @SerializedName("annualplan")
    val planInfo: PlanModelInfo
) : Serializable
