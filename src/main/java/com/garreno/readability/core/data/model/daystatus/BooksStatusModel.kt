/*
 * Holds two BookModel lists from JSON, where the key readbooks fills readBooks and the key
 * comingbooks fills availableBooks.
 */
package com.garreno.readability.core.data.model.daystatus

import com.garreno.readability.core.data.model.BookModel
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BooksStatusModel(@SerializedName("readbooks") val readBooks: List<BookModel>,
                            @SerializedName("comingbooks") val availableBooks: List<BookModel>) : Serializable
