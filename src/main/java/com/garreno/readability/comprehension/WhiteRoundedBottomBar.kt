/*
 * Shows the chat's microphone button in a white bar with rounded top corners and a shadow, and
 * passes taps to the view model. The three flows are collected as Compose state, so any change
 * recomposes the icon, the label and the tap action.
 */
package com.garreno.readability.comprehension

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garreno.readability.R

/**
 * The chat's bottom bar: the microphone. While the child is recorded it shows the listening
 * microphone and a tap sends the answer (onSend); while the tutor speaks or a reply loads it is
 * off; otherwise a tap opens it.
 */
@Composable
fun WhiteRoundedBottomBar(
    readerJourneyActivity: ComponentActivity,
    onSend: () -> Unit,
    viewModel: ComprehensionChatViewModel,
) {
    val isMicEnabled = viewModel.micEnabled.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    val isTTSCompleted = viewModel.isTTSCompleted.collectAsState()
    // Example: speech finished, not recording and not loading gives false and the enabled icon.
    // Any one of the three conditions makes it true.
    val isOff = !isTTSCompleted.value || isMicEnabled.value || isLoading.value
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .shadow(20.dp)
            .background(Color.White, RoundedCornerShape(25, 25, 0, 0))
            .fillMaxWidth()
            .padding(vertical = 10.dp)
    ) {
        // While off, the animated icon shows during recording and the off icon while speech plays
        // or a reply loads.
        AsyncImage(
            model = if (!isOff) R.drawable.ic_mic_enabled
            else if (isMicEnabled.value) R.drawable.comp_mic_animation else R.drawable.ic_mic_off,
            contentDescription = if (isMicEnabled.value) "Send" else "Speak",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .clip(CircleShape)
                .size(80.dp)
                .clickable {
                    // Recording state alone picks the action: a tap while recording sends the
                    // answer, and any other tap asks to start speech-to-text.
                    if (isMicEnabled.value) onSend() else viewModel.startSttService()
                }
        )
    }
}
