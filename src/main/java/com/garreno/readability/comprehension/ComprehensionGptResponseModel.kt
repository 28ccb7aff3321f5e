package com.garreno.readability.comprehension

/**
 * The text that speech-to-text heard in the answer; empty when it heard nothing.
 */
data class ComprehensionGptResponseModel(
    val audioText: String
)
