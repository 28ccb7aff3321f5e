/*
 * Groups a few app-wide constants in a singleton object; EMPTY_SPACE is a Char, while the rest are
 * Strings.
 */
package com.garreno.readability.core.constants

object AppConstants {
    const val READER_ID = "READER_ID"
    const val EMPTY_SPACE = ' '
    const val ADD_FIRST_READER = "ADD_FIRST_READER"
    const val universalErrorMessage = "Something went wrong! Please try again later."
    const val ADD_TTS_TO_QUEUE = "ADD_TTS_TO_QUEUE"
}
