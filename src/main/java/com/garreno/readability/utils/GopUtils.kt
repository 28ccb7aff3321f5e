/*
 * Turns an accuracy into a slider position based on the strictness list.
 */
package com.garreno.readability.utils

import com.garreno.readability.tracking.ReadingConfig

object GopUtils {
  fun getSliderValue(readingConfig: ReadingConfig?, accuracy: Int?): Float {
    if (readingConfig == null) return 0f
    (readingConfig.aiStrictnessValues.indices).forEach { i ->
      val strictnessValue = readingConfig.aiStrictnessValues[i].toInt()
      // Picks the first index whose value is at least the accuracy: for 50, 70, 90 and an accuracy
      // of 65 that is 1. A null accuracy gives 0.
      if (accuracy == null || strictnessValue >= accuracy) return i.toFloat()
    }
    return 0f
  }
}
