/*
 * Enumerates deletion reasons, each paired with a fixed human-readable reason string.
 */
package com.garreno.readability.settings

enum class DeletionReasons(val reason: String) {
    TROUBLE("Trouble using the app"),
    CRASHES("App keeps crashing"),
    PRIVACY("Privacy concerns"),
    PRICE("Price is too high"),
    SOMETHING_ELSE("Something else")
}
