package com.garreno.readability.comprehension

import java.io.Serializable

/**
 * One line of the comprehension chat: role "assistant" (the tutor) or "user" (the reader).
 * isLoading marks the placeholder shown while a reply is awaited; it is not sent.
 */
data class ChatMessage(
    val role: String,
    val content: String,
    @Transient val isLoading: Boolean = false
) : Serializable
