/*
 * Holds a status string and a nullable survey event id, which Gson fills from the JSON key
 * booksurveyeventid.
 */
package com.garreno.readability.reading.comprehension.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PostAnswerStatus(
    val status: String,
    @SerializedName("booksurveyeventid") val bookSurveyEventId: String?
) : Serializable
