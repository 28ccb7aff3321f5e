/*
 * One page of books parsed by Gson, mapping the JSON keys comingbooks and pageindex to Kotlin
 * names.
 */
package com.garreno.readability.booklibrary

import com.garreno.readability.core.data.model.BookModel
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class BooksPageModel(
    @SerializedName("comingbooks") val booksList: List<BookModel>,
    val max: Int,
    @SerializedName("pageindex") val pageIndex: Int,
    val pages: Int
) : Serializable
