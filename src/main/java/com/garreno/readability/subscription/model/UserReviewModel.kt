/*
 * Carries one user review; Gson maps the JSON keys to fields, so "text" and "other" fill
 * reviewText and otherComments.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UserReviewModel(
    @SerializedName("name") val name: String,
    @SerializedName("title") val title: String,
    @SerializedName("text") val reviewText: String,
    @SerializedName("stars") val stars: Int,
    @SerializedName("other") val otherComments: String

) : Serializable
