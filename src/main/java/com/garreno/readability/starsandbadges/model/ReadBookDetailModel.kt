/*
 * Describes one read book; its name and image URL are nullable but default to empty.
 */
package com.garreno.readability.starsandbadges.model

import java.io.Serializable

data class ReadBookDetailModel(
    var bookId: Int = 0,
    var bookName: String? = "",
    var bookImageUrl: String? = ""
) : Serializable
