/*
 * Pairs a value string with a text string from the same-named JSON keys, and is Serializable.
 */
package com.garreno.readability.subscription.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Reason(
    @SerializedName("value")
    val value: String,
    @SerializedName("text")
    val text: String
) : Serializable
