/*
 * Chooses the row composable for one chat message, treating the role "assistant" in any letter
 * case as the tutor.
 */
package com.garreno.readability.comprehension

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import com.garreno.readability.core.data.models.datamodels.Reader

/**
 * One row of the chat: the tutor's ("assistant") messages on the left with the bear, the reader's
 * on the right with the avatar. Only the newest tutor message offers a replay, once speech stopped.
 */
@Composable
fun ChatItem(
    message: ChatMessage,
    reader: Reader?,
    readerJourneyActivity: ComponentActivity,
    placeHolder: Bitmap,
    isTTSStopped: Boolean,
    viewModel: ComprehensionChatViewModel,
) {
    if ("assistant".equals(message.role, true)) {
        // Identity, not equality, picks the newest message, so an equal earlier copy gets no
        // replay. Taps do nothing until speech has stopped.
        ReadabilityMessage(
            message,
            viewModel.uiState.lastOrNull() === message,
            isTTSStopped,
        ) { if (isTTSStopped) viewModel.readLastMessage() }
    } else ReaderMessage(message, reader, readerJourneyActivity, placeHolder)
}
