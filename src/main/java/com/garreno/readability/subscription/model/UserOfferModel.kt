/*
 * Bundles agent, user, offer and subscription identifiers into one Serializable value.
 */
package com.garreno.readability.subscription.model

import java.io.Serializable

data class UserOfferModel(
    val agentid : Long,
    val changinguserid : Long,
    val offercode : String,
    val subscriptionid : String
) : Serializable
