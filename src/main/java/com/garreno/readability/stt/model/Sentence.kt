/*
 * Holds a sentence's text together with its start and end indices.
 */
package com.garreno.readability.stt.model

data class Sentence(val text: String, val startIndex: Int, val endIndex: Int)
