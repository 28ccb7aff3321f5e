package com.garreno.readability.comprehension

import java.io.File

/**
 * A spoken answer for speech-to-text: the recording and the book and question it answers.
 */
data class ComprehensionGptRequestModel(
    val childAnswer: File,
    val bookId: String,
    val bookQuestionId: String
)
