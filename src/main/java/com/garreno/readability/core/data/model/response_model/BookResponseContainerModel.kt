/*
 * Wraps a BookResponseModel under the JSON key "data" next to a "message" string.
 */
package com.garreno.readability.core.data.model.response_model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BookResponseContainerModel(
    @SerializedName("data")
    val data: BookResponseModel,
    @SerializedName("message")
    val message: String,
) : Serializable
