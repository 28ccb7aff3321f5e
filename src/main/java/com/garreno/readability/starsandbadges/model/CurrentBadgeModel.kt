/*
 * Mutable badge record that Gson fills with url read from the JSON key imageUrl; every field has a
 * default, and isEarned defaults to true.
 */
package com.garreno.readability.starsandbadges.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CurrentBadgeModel (
    var badgeId: Int = 0,
    @SerializedName("imageUrl") var url: String = "",
    var name : String = "",
    var numberOfStars: Int = 0,
    var order: Int = 0,
    var isEarned : Boolean = true
) : Serializable
