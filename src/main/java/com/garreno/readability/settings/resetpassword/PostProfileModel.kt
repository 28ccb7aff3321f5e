/*
 * Request body for a user's profile and password change, where each Gson @SerializedName fixes the
 * lowercase JSON key independently of the Kotlin property name, and Serializable lets an instance
 * travel in a Bundle.
 */
package com.garreno.readability.settings.resetpassword

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Only userid has no default, so it is the one argument every caller must pass; the Int flags
 * default to 1, 1 and 0.
 */
data class PostProfileModel(
    @SerializedName("userid")
    var userid: Int,
    @SerializedName("username")
    var username: String = "",
    @SerializedName("newpassword")
    var newPassword: String = "",
    @SerializedName("changeemail")
    var changeEmail: Int = 1,
    @SerializedName("firstname")
    var firstName: String = "",
    @SerializedName("lastname")
    var lastName: String = "",
    @SerializedName("currentusername")
    var currentUsername: String = "",
    @SerializedName("preservepassword")
    var preservePassword: Int = 1,
    @SerializedName("isclient")
    var isClient:Int = 0,
    @SerializedName("contactphoneno")
    var phoneNumber: String = ""
): Serializable
