package com.garreno.readability.core.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Data Holder for a level of a book
 * */
data class BookLevelModel (
    @SerializedName("blid")var bookLevelId : Long = 0,
    @SerializedName("bcid") val bookChapterId : Long,
    @SerializedName("bid") val bookId : Long,
    @SerializedName("category") val category : String,
    @SerializedName("age")val age : Int,
    @SerializedName("tags")val tags : String,
    @SerializedName("grade")val grade : Int,
    @SerializedName("level") val level : Int
) : Serializable
