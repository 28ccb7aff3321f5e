/*
 * A profile image record read from JSON, where the "createddate" key fills date.
 */
package com.garreno.readability.accountinfo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProfileImage(@SerializedName("createddate") var date: String, var imageurl: String = "") : Serializable
