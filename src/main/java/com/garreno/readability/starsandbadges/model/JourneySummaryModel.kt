/*
 * Holds a child's reading journey summary, parsed from JSON by Gson and Serializable, combining
 * totals with nested badge, star, book and streak models.
 */
package com.garreno.readability.starsandbadges.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor, and keys missing from
 * the JSON keep these values; streakDays is read from the weekStreakDays key.
 */
data class JourneySummaryModel(
    @SerializedName("childrenId") var childrenId: Int = 0,
    @SerializedName("childrenName") var childrenName: String = "",
    @SerializedName("childrenImageUrl") var childrenImageUrl: String? = "",
    @SerializedName("level") var level: Int = 0,
    @SerializedName("totalNumberOfStars") var totalNumberOfStars: Int = 0,
    @SerializedName("totalNumberOfBadges") var totalNumberOfBadges: Int = 0,
    @SerializedName("totalNumberOfBookRead") var totalNumberOfBookRead: Int = 0,
    var currentBadge: CurrentBadgeModel? = CurrentBadgeModel(),
    var starsDetails: MutableList<StarDetailsModel> = ArrayList(),
    var readBookList: MutableList<ReadBookDetailModel> = ArrayList(),
    @SerializedName("weekStreakDays") var streakDays: DaysStreakModel = DaysStreakModel()
) : Serializable
