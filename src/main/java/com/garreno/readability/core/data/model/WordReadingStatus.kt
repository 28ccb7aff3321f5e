/*
 * Pairs a wtf string with the user's input and whether they matched.
 */
package com.garreno.readability.core.data.model

data class WordReadingStatus(val wtf: String, val userinput: String, val matchfound: Boolean)
