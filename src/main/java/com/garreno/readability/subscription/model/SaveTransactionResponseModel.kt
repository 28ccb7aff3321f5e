package com.garreno.readability.subscription.model

import java.io.Serializable

/**
 * The "data" object of a saved payment (POST paymentinfo/mobile); callers only tell it apart
 * from a BaseModel reply.
 */
data class SaveTransactionResponseModel(
    val agentid: Long? = null,
    val transaction_identifier: String? = null
) : Serializable
