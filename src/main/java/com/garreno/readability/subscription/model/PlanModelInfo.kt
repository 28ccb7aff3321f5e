/*
 * Describes a subscription plan's price, discount, trial length and product id, and is the type
 * OfferData reads from "annualplan".
 */
package com.garreno.readability.subscription.model

import java.io.Serializable

/**
 * The nullable annualplan field has this same type, so plans can nest, and a null value ends the
 * chain.
 */
data class PlanModelInfo(
    val annualplan: PlanModelInfo?,
    val discountedpricemonthly: Float,
    val discountpercent: Int,
    val producttype: String,
    val googleproductid: String,
    val showoffer: Boolean,
    val price: String,
    val pricefrequency: String,
    val restore: Boolean,
    val subhead: String,
    val strikeannualprice: Float,
    val title: String,
    val trialdays: Int,
    val trialenddate: String
): Serializable
