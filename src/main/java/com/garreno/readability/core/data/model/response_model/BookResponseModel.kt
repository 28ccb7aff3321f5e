/*
 * Gathers what one JSON object holds about a book: the book itself, its chapter and level,
 * per-chapter texts, prompt and voice strings, comprehension settings and a log entry. Each
 * @SerializedName maps a lower-case key onto a camel-case property.
 */
package com.garreno.readability.core.data.model.response_model

import com.garreno.readability.core.data.model.BookChapterModel
import com.garreno.readability.core.data.model.BookLevelModel
import com.garreno.readability.core.data.model.BookModel
import com.garreno.readability.core.data.model.EpubConfig
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BookResponseModel(
    @SerializedName("book")
    val book: BookModel,
    @SerializedName("bookchapter")
    val bookChapter: BookChapterModel,
    @SerializedName("bookchapterstext")
    val bookChaptersText: MutableList<String>,
    @SerializedName("booklevel")
    val bookLevel: BookLevelModel,
    @SerializedName("bookmark")
    val bookmark: String?,
    @SerializedName("childrenlog")
    val childrenLog: ChildrenLog,
    @SerializedName("booktitlevoice")
    val bookTitleVoice: String,
    @SerializedName("comprehensiononly")
    val comprehensionOnly: Boolean,
    @SerializedName("qamaxattempt")
    val comprehensionMaxAttempts: Int,
    @SerializedName("startreadingprompt")
    val startReadingPrompt: String,
    @SerializedName("nowyoureadprompt")
    val nowYouReadPrompt: String,
    @SerializedName("nextpageprompt")
    val nextPagePrompt: String,
    @SerializedName("fulltext")
    val fullText: String,
    var epub: EpubConfig?,
) : Serializable
