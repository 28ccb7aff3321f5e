/*
 * Names four kinds of count: match tries, skip tries, consecutive skipped words and hints.
 */
package com.garreno.readability.stt.model

enum class CountType {
    MATCH_TRIES,
    SKIP_TRIES,
    SKIPPED_CONSECUTIVE_WORDS,
    HINT
}
