/*
 * Holds one FAQ entry: its question, its HTML answer and whether its row is open.
 */
package com.garreno.readability.settings.faq

data class FaqItem (
        var question: String = "",
        var response: String = "",
        var isExpanded: Boolean = false
)
