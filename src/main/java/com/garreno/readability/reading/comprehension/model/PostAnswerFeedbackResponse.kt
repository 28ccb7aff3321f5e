/*
 * Models the server reply after an answer is posted. Only the status code is renamed from its JSON
 * key, and data may be null.
 */
package com.garreno.readability.reading.comprehension.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PostAnswerFeedbackResponse(
    val data: PostAnswerStatus?,
    val message: String,
    @SerializedName("statuscode") val statusCode: Int
): Serializable
