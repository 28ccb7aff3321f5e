/*
 * Wraps a list of readers in a single Serializable object.
 */
package com.garreno.readability.home

import com.garreno.readability.core.data.models.datamodels.Reader
import java.io.Serializable

data class ReadersModel(
    val readers: ArrayList<Reader>
) : Serializable
