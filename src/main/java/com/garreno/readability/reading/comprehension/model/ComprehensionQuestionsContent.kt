/*
 * Carries the payload of a question reply: a comprehension type string and a nullable list of
 * questions, which stays null when the JSON lacks it.
 */
package com.garreno.readability.reading.comprehension.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ComprehensionQuestionsContent(
    @SerializedName("comprehensionType") val comprehensionType: String,
    @SerializedName("questions") val questions: List<ComprehensionQuestionData>?
) : Serializable
