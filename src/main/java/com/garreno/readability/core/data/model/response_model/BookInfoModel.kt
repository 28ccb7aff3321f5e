/*
 * Pairs a book with its full text, which Gson reads from the JSON keys "book" and "fulltext".
 */
package com.garreno.readability.core.data.model.response_model

import com.garreno.readability.core.data.model.BookModel
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serialization of this class succeeds only if BookModel is Serializable too.
 */
data class BookInfoModel(
    @SerializedName("book")
    val book: BookModel,
    @SerializedName("fulltext")
    val fullText: String
) : BaseModel(), Serializable
