/*
 * Holds the server's payless-trial state, including days left, books read, trial end date, a
 * version string and a list of rating-sticker reviews.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PaylessTrialModel(
    @SerializedName("status")
    val status: Boolean,
    @SerializedName("daysleft")
    val daysLeft: Int,
    @SerializedName("booksread")
    val booksRead: Int,
    @SerializedName("childs")
    val childs: String,
    @SerializedName("trialenddate")
    val trialEndDate: String,
    @SerializedName("showversion")
    val showPaylessVersion: String,
    @SerializedName("resourceurl")
    val resourceUrl: String,
    @SerializedName("ratingstickers")
    val ratingStickers: List<UserReviewModel>
) : Serializable
