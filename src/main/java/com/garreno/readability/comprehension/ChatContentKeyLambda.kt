/*
 * Adapts a key function over index and message into a key function that takes only the index.
 */
package com.garreno.readability.comprehension

private class ChatContentKeyLambda(
    private val key: (Int, ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
