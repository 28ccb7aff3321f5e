/*
 * Pairs a text string with a start and an end index.
 */
package com.garreno.readability.reading.epub.model.entity

data class Word(
        val text: String,
        val startIndex: Int,
        val endIndex: Int
)
