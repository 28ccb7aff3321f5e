/*
 * Holds one reading configuration: the allowed AI strictness values, a default, a flag and an id.
 */
package com.garreno.readability.tracking

import java.io.Serializable
import java.util.ArrayList

/**
 * Implements Serializable, and its ArrayList and String fields are serializable, so the whole
 * object can be serialized.
 */
data class ReadingConfig(
      val aiStrictnessValues: ArrayList<String>,
      val defaultValue: String,
      val gopEnabled: Boolean,
      val id: String
): Serializable
