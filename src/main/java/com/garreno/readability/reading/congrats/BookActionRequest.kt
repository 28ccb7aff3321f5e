/*
 * Serializable request payload naming an action a reader performs on a book.
 */
package com.garreno.readability.reading.congrats

import java.io.Serializable

data class BookActionRequest(
    val actionType: String,
    val readerId: Int,
    val bookId: Int
) : Serializable
