/*
 * Carries the optional string fields attached to a tracking event, each defaulting to an empty
 * string. Gson writes the @SerializedName keys, so renaming a Kotlin property keeps its JSON key,
 * while filter, age and grade serialize under their property names.
 */
package com.garreno.readability.tracking

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CustomerTrackData(
        @SerializedName("readername") val readerName: String = "",
        @SerializedName("planid") val planId: String = "",
        val filter: String = "",
        @SerializedName("cancelreason") val cancelReason: String = "",
        @SerializedName("bookname") val bookName: String = "",
        val age: String = "",
        val grade: String = "",
        @SerializedName("notifytime") val notifyTime: String = "",
        @SerializedName("notifyemail") val notifyEmail: String = "",
        @SerializedName("notifytext") val notifyText: String = "",
        @SerializedName("notifypush") val notifyPush: String = ""
) : Serializable
