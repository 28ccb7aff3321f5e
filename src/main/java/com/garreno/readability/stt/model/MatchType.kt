/*
 * Three match outcomes: full match, incomplete match, or no match.
 */
package com.garreno.readability.stt.model

enum class MatchType {
    MATCHED,
    INCOMPLETE_MATCH,
    NOT_MATCHED
}
