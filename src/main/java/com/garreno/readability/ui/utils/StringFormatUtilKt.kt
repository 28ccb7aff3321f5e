/*
 * Replaces listed punctuation and newlines with spaces, then collapses and trims whitespace.
 */
package com.garreno.readability.ui.utils

import kotlin.text.Regex

fun String.cleanPunctuations():String{
    return this.replace(Regex("[\"“,.!?)(:;]"), " ").replace("\n"," ").replace(Regex("\\s+")," ").trim()
}
