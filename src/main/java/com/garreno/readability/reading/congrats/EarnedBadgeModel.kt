/*
 * Serializable value describing one badge, its image, its position in order, whether it was earned
 * and its star count.
 */
package com.garreno.readability.reading.congrats

import java.io.Serializable

data class EarnedBadgeModel(val badgeId: Int,
                            val imageUrl: String,
                            val name: String,
                            val order: Int,
                            val isEarned: Boolean,
                            val numberOfStars: Int) : Serializable
