package com.garreno.readability.constants

/**
 * Holds two fixed event identifier strings as companion-object constants.
 */
class TalsanoEventIds {
    companion object {

        const val BOOK_READ = "bookendsurvey"
        const val READING_REPORT_ID = "reportreadsurvey"

    }
}
