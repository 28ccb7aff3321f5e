/*
 * Describes one comprehension question as Gson reads it from JSON. The @SerializedName annotations
 * map the lowercase JSON keys onto camel-case properties. The question sits beside its accepted
 * answers, the chapter it belongs to, a nested set of spoken prompts and a list of answer details.
 * Every class here is Serializable.
 */
package com.garreno.readability.reading.comprehension.model

import com.garreno.readability.core.data.model.BookChapterModel
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ComprehensionQuestionData(
    @SerializedName("bqid") val bqid: Long,
    @SerializedName("bid") val bookId: Long,
    @SerializedName("bcid") val bookChapterId: Long,
    @SerializedName("question") val question: String,
    @SerializedName("mainanswer") val mainAnswer: String,
    @SerializedName("otheranswers") val otherAnswers: String,
    @SerializedName("exceptions") val exceptions: String,
    @SerializedName("passageid") val passageId: String,
    @SerializedName("deleted") val deleted: Boolean,
    @SerializedName("comprehensionprompt") val comprehensionPrompt: ComprehensionPrompt,
    @SerializedName("bookchapter") val bookChapter: BookChapterModel,
    @SerializedName("answerdetails") val answerDetails: List<AnswerDetailsModel>
) : Serializable {

    /**
     * Holds the five prompt texts for one question, one for each moment: before asking, on
     * success, on the first and second retry, and when the answer is said.
     */
    data class ComprehensionPrompt(
        @SerializedName("preprompt") val prePrompt: String,
        @SerializedName("greatjob") val greatJob: String,
        @SerializedName("tryagain1") val tryAgain1: String,
        @SerializedName("tryagain2") val tryAgain2: String,
        @SerializedName("sayanswer") val sayAnswer: String
    ) : Serializable

    /**
     * These properties carry no annotations, so Gson matches them to JSON keys by their exact
     * names, including the lowercase scopestartindex and scopeendindex.
     */
    data class AnswerDetailsModel(
        val answer: String,
        val scope: String,
        val scopeendindex: Long,
        val scopestartindex: Long
    ) : Serializable

}
