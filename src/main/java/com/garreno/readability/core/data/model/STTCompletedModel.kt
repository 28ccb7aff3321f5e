/*
 * Mutable speech-to-text tally of total and wrong word counts plus a completion flag.
 */
package com.garreno.readability.core.data.model

class STTCompletedModel(
    var totalWordCount: Int,
    var wrongWordCount: Int,
    var isCompleted: Boolean,
)
