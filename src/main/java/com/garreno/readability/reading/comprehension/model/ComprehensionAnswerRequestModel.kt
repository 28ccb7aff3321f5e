/*
 * Holds one answer for sending as JSON, with Gson writing each field under a short key such as pid
 * or bqid.
 */
package com.garreno.readability.reading.comprehension.model

import com.google.gson.annotations.SerializedName

/**
 * Only parentId has no default and must be passed, though it may be null.
 */
data class ComprehensionAnswerRequestModel(
        @SerializedName("pid") var parentId: Long?,
        @SerializedName("chid") var readerId: Long? = 0,
        @SerializedName("bid") var bookId: Long = 0,
        @SerializedName("bcid") var chapterId: Long = 0,
        @SerializedName("attempt") var attempt: Int = 0,
        @SerializedName("bqid") var questionId: Long = 0,
        @SerializedName("answer") var answer: String = ""

)
