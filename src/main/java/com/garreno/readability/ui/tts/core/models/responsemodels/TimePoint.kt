/*
 * An immutable pair of a mark name and its time in seconds.
 */
package com.garreno.readability.ui.tts.core.models.responsemodels

data class TimePoint(
    val markName: String,
    val timeSeconds: Double
)
