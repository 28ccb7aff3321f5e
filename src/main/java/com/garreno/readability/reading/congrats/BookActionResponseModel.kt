/*
 * Reward payload with a star total and optional lists of earned stars and badges.
 */
package com.garreno.readability.reading.congrats

import java.io.Serializable

data class BookActionResponseModel(
    val totalNumberOfStars: Int,
    val earnedStars: ArrayList<EarnedStarModel>?,
    val earnedBadges: List<EarnedBadgeModel>?
) : Serializable
