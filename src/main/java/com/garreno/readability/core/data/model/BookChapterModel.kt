package com.garreno.readability.core.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

/**
 * Data Holder for a chapter
 * */
data class BookChapterModel(
    @SerializedName("bcid") val bookChapterId: Long,
    @SerializedName("bid") val bookId: Long,
    @SerializedName("title") val title: String,
    @SerializedName("page") val page: Int,
    @SerializedName("textplain") val text: String,
    @SerializedName("image") val image: String,
    @SerializedName("imageurl") val imageUrl: String,
    @SerializedName("active") val isActive: Boolean,
    @SerializedName("optionalwords") val optionalWords: String,
    @SerializedName("textsentences") val textSentences: ArrayList<String>,
    @SerializedName("spellingJSON") val spellingList: ArrayList<SpellingModel>?,
    @SerializedName("soundExJson") val soundexJson: SoundexJsonModel?
) : Serializable
