/*
 * Serializable wrapper that holds the optional ReadingConfig inside a RemoteConfigModel.
 */
package com.garreno.readability.tracking

import java.io.Serializable

data class RemoteConfiguration(
    val readingConfig: ReadingConfig?
) : Serializable
