package com.garreno.readability.reading.model

import java.io.Serializable

/**
 * The address that a recording is PUT to, as POST recordings returns it.
 */
data class RecordingUrlModel(
    val url: String
) : Serializable
