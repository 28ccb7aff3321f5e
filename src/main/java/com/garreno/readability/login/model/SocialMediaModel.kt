/*
 * Serializable social media record whose four string fields map to lowercase JSON keys through
 * Gson, each defaulting to empty.
 */
package com.garreno.readability.login.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SocialMediaModel(
    @SerializedName("name")
    val name: String="",
    @SerializedName("userid")
    val userId: String="",
    @SerializedName("token")
    val token: String="",
    @SerializedName("smuserid")
    val socialMediaUserId: String=""
) : Serializable
