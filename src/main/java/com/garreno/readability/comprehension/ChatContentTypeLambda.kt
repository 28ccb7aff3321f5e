package com.garreno.readability.comprehension

private class ChatContentTypeLambda(
    private val items: List<ChatMessage>,
) : (Int) -> Any?{
    // Items share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of returning null.
        items[index]
        return null
    }
}
