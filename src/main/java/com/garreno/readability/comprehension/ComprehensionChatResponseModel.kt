/*
 * Chat reply carrying the updated message list and a completion flag.
 */
package com.garreno.readability.comprehension

import java.util.ArrayList

data class ComprehensionChatResponseModel(
    val completed: Boolean,
    val chatMessages: ArrayList<ChatMessage>)
