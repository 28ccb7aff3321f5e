/*
 * Gson fills this response from the JSON keys statuscode, message and data, which differ from the
 * property names.
 */
package com.garreno.readability.reading.comprehension.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AnswerFeedbackModel(
        @SerializedName("statuscode") val statusId: Int,
        @SerializedName("message") val nextQuestionId: String,
        @SerializedName("data") val questionData: ComprehensionQuestionData
) : Serializable
