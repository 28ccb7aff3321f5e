/*
 * Immutable badge record with image URL, star count, sort order and earned flag,
 * Java-serializable.
 */
package com.garreno.readability.starsandbadges.model

import java.io.Serializable

data class BadgeModel(
    val badgeId : Int,
    val url: String,
    val name : String,
    val numberOfStars: Int,
    val order: Int,
    val isEarned : Boolean
) : Serializable
