/*
 * Chapter list entry holding a title, a target url and a selection flag.
 */
package com.garreno.readability.reading.epub.model.entity

data class ChapterMenuItem(
    var title: String = "",
    var url: String  = "",
    var isSelected: Boolean = false
)
