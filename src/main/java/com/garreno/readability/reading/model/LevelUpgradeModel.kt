/*
 * Holds one integer that Gson reads from the JSON key LevelUpgrade.
 */
package com.garreno.readability.reading.model

import com.google.gson.annotations.SerializedName

data class LevelUpgradeModel(
    @SerializedName("LevelUpgrade")
    val levelUp:Int
)
