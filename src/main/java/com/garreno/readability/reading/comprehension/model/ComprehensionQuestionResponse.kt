/*
 * Wraps the server reply for a question request. Gson reads the status code into statusId, and
 * data is nullable, so callers must handle a reply without content.
 */
package com.garreno.readability.reading.comprehension.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ComprehensionQuestionResponse(
    @SerializedName("statuscode") val statusId: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: ComprehensionQuestionsContent?
) : Serializable
