/*
 * Streak day count plus week day strings, defaulting to zero and an empty list.
 */
package com.garreno.readability.starsandbadges.model

import java.io.Serializable

data class DaysStreakModel(
        var numberOfStreakDays: Int = 0,
        var weekStreakDays: List<String> = arrayListOf()
): Serializable
