/*
 * Account details mapped from JSON, with @SerializedName tying keys such as "agentid" and
 * "emailaddress" to Kotlin names; Serializable lets instances be passed whole.
 */
package com.garreno.readability.accountinfo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only profileImageURL is declared nullable; it holds the "images" array as ProfileImage entries.
 */
data class UserProfileModel(
    @SerializedName("agentid") var id: Int,
    @SerializedName("firstname") var firstName: String,
    @SerializedName("lastname") var lastName: String,
    @SerializedName("emailaddress") var email: String,
    @SerializedName("images") var profileImageURL : List<ProfileImage>?,
    @SerializedName("contactphoneno") var phoneNumber: String = "",
    @SerializedName("createddate") var createdDate: String,
    @SerializedName("enableLogging") var isLoggingEnabled: Boolean = true
) : Serializable
