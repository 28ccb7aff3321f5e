/*
 * Jumps without animation to position messages.size; with three messages, that is index 3.
 */
package com.garreno.readability.comprehension

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToLastMessage(
    scrollState: LazyListState,
    messages: List<ChatMessage>,
) {
    scrollState.scrollToItem(index = messages.size)
}
