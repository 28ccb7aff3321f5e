/*
 * Serializable wrapper around a nullable list of Soundex items.
 */
package com.garreno.readability.core.data.model

import java.io.Serializable

data class SoundexJsonModel(
    val soundExList: ArrayList<SoundexItem>?
) : Serializable
