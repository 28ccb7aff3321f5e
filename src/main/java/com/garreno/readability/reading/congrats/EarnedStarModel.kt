/*
 * Serializable record of one earned-star entry, holding its order, star count, optional texts and
 * type.
 */
package com.garreno.readability.reading.congrats

import java.io.Serializable

data class EarnedStarModel(val order: Int, val numberOfStars: Int, val title: String?, val message: String?, val type: String): Serializable {
}
