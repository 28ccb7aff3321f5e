/*
 * Holds the log text from the JSON key "logtextext", which defaults to empty.
 */
package com.garreno.readability.core.data.model.response_model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ChildrenLog(
    @SerializedName("logtextext")
    val logText: String = ""
): Serializable
