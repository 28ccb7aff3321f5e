/*
 * Serializable chat body that pairs the expected answer and a hint with the chat messages so far.
 */
package com.garreno.readability.comprehension

import java.io.Serializable
import java.util.ArrayList

data class ComprehensionChatBodyModel(
    val correctAnswer: String,
    val hint: String,
    val chatMessages: ArrayList<ChatMessage>
): Serializable
