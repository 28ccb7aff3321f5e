/*
 * Wraps the single string that Gson reads from a JSON object's data key.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName

data class SaveTransactionResponse(
    @SerializedName("data")
    val data: String
)
