/*
 * Carries two boolean flags, recordingsEnabled and logsEnabled, as a Serializable value.
 */
package com.garreno.readability.reading.model

import java.io.Serializable

data class ConfigurationResponseModel(
    val recordingsEnabled:Boolean,
    val logsEnabled:Boolean
) : Serializable
