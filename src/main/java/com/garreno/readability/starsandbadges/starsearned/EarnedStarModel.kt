/*
 * Holds one star type code and its earned count, defaulting to empty and zero.
 */
package com.garreno.readability.starsandbadges.starsearned

import java.io.Serializable

data class EarnedStarModel(
    val type: String = "",
    val numberOfStars: Int = 0
): Serializable
