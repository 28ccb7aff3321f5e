/*
 * Mutable holder pairing a text entry with whether it is selected.
 */
package com.garreno.readability.addreader.model

data class BaseItem(
    var isSelected: Boolean = false,
    var content: String = ""
) {
}
