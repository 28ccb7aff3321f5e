package com.garreno.readability.comprehension.model

/**
 * The log of a finished AI comprehension chat: reader, book, how far it went and the chat itself.
 */
data class ComprehensionHistoryRequestModel(
    val childId: Int,
    val bookId: Int,
    val questionsAnswered: Int,
    val totalQuestions: Int,
    val chatHistory: String
)
