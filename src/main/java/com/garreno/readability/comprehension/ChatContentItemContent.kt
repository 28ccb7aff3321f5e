/*
 * Renders one chat row, choosing the assistant or reader bubble by the role of items[index].
 */
package com.garreno.readability.comprehension

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.garreno.readability.core.data.models.datamodels.Reader

private class ChatContentItemContent(
    private val items: List<ChatMessage>,
    private val messages: List<ChatMessage>,
    private val reader: Reader?,
    private val readerJourneyActivity: ComponentActivity,
    private val placeHolder: Bitmap?,
    private val isTTSStopped: State<Boolean>,
    private val viewModel: ComprehensionChatViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // The role check ignores case; any other role needs a non-null placeHolder, or the !!
        // throws.
        if ("assistant".equals(message.role, true)) {
            // The flag is true only at messages.lastIndex, and the callback reads the last message
            // aloud only while speech is stopped.
            ReadabilityMessage(
                message,
                messages.lastIndex == index,
                isTTSStopped.value,
                { if (isTTSStopped.value) viewModel.readLastMessage() },
            )
        }else ReaderMessage(message, reader, readerJourneyActivity, placeHolder!!)
    }
}
