/*
 * Pairs a star type with a count. Both are vars with defaults, so it can be built empty and filled
 * in later.
 */
package com.garreno.readability.starsandbadges.model

import java.io.Serializable

data class StarDetailsModel(var type: String = "", var numberOfStars: Int = 0) : Serializable
