package com.garreno.readability.reading.model

import java.io.Serializable
import java.util.ArrayList

/**
 * Logs for word-by-word analytics
 * */

data class WordLogModel(
    var status: String,
    val createdAt: String,
    val currentWord: String,
    val recognizerStates: ArrayList<String>,
    val inputLevels: ArrayList<Float>,
    val partialResults: ArrayList<String>,
    val microphoneStates: ArrayList<String>,
    var readingTimeSeconds: Int,
    var readingTimeMs: Int,
    val skipTries: ArrayList<Int>,
    val matchTries: ArrayList<Int>,
    val hints: ArrayList<Int>,
    val skippedConsecutiveWords: ArrayList<Int>,
    var nextWord: String = "",
    var requestedHints: Int = 0
) : Serializable
