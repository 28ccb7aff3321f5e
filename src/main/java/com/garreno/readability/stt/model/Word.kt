/*
 * Pairs a word's text with the integer index where it starts.
 */
package com.garreno.readability.stt.model

data class Word(
    val text: String,
    val startIndex: Int
)
