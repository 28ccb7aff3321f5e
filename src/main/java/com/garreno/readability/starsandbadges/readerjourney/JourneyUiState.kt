/*
 * Mutable holder for a child's name, which is empty by default.
 */
package com.garreno.readability.starsandbadges.readerjourney

data class JourneyUiState(
    var childName: String = "",
)
