/*
 * Holds one book's record as parsed by Gson from JSON, with SerializedName mapping the source's
 * key names onto Kotlin properties. The two Lexile bounds and the AR score are nullable, so a book
 * can lack any of them. Serializable lets the whole record be passed on through Java
 * serialization.
 */
package com.garreno.readability.core.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only readDate, endDate, endTime, wpm and epubConfig are var, so they alone can change after
 * parsing. The last two fields have no SerializedName and are matched by their property names.
 * With no no-arg constructor, Gson may skip Kotlin defaults and null checks.
 */
data class BookModel(

    @SerializedName("ARScore")
    val arScore: Float?,
    @SerializedName("LexileLevelEnd")
    val lexileLevelEnd: Int?,
    @SerializedName("LexileLevelStart")
    val lexileLevelStart: Int?,

    @SerializedName("bid")
    val bookId: Long,
    @SerializedName("title")
    val title: String,
    @SerializedName("credits")
    val credits: String,
    @SerializedName("coverimage")
    val coverImage: String,
    @SerializedName("coverimageurl")
    val coverImageUrl: String,
    @SerializedName("copyrightimage")
    val copyRightImage: String,
    @SerializedName("copyrightimageurl")
    val copyRightImageUrl: String,
    @SerializedName("bookurl")
    val bookUrl: String,
    @SerializedName("bookremoteurl")
    val bookRemoteUrl: String,
    @SerializedName("pages")
    val pages: Int,
    @SerializedName("optionalwords")
    val optionalWords: String,
    @SerializedName("active")
    val isActive: Boolean,
    @SerializedName("starttime")
    val startTime: String,
    @SerializedName("duration")
    val duration: String,
    @SerializedName("storytimeduration")
    val storyTimeDuration: String,
    @SerializedName("storytimeduration_v1")
    val storyTimeDuration_v1: Int,
    @SerializedName("accuracy")
    val accuracy: String,
    @SerializedName("comprehension")
    val comprehension: String,
    @SerializedName("startgrade")
    val startGrade: Int,
    @SerializedName("bookprogress")
    val bookProgress: Int,

    @SerializedName("readdate")
    var readDate: String = "",
    @SerializedName("enddate")
    var endDate: String = "",
    @SerializedName("endtime")
    var endTime: String = "",

    @SerializedName("speed")
    var wpm: String? = "0",

    @SerializedName("ePubExtraJSON")
    var epubConfig: String?,

    val ePubBookProgress: Int,

    val ePubEnabled: Boolean
) : Serializable
