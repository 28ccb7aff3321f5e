/*
 * Builds the Compose screen for the comprehension tutor chat. It draws a background, then a Box
 * stacking a column (top bar plus chat content), a second top bar, and a round microphone button
 * pinned to the bottom. Three view-model state flows decide which mic image and click action the
 * button gets.
 */
package com.garreno.readability.comprehension

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garreno.readability.R
import com.garreno.readability.core.data.models.datamodels.Reader

/**
 * Holds the view model, reader and activity so Content takes no arguments; all three are handed on
 * to the child composables and click actions.
 */
internal class ComprehensionChatContentLambda(
    private val viewModel: ComprehensionChatViewModel,
    private val reader: Reader,
    private val readerJourneyActivity: ComponentActivity
) {

    @Composable
    fun Content() {
        // Placed outside the Box, so the Box's top-start alignment does not apply to it.
        ChatBackground()

        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                WhiteRoundedTopBar(
                    title = "Readability Tutor",
                    onBackClick = TopBarLeadingAction(readerJourneyActivity)
                )
                ChatContent(viewModel.uiState, viewModel, reader, readerJourneyActivity)
            }
            // collectAsState subscribes while Content is composed and recomposes it when any of
            // these three flows emits, which re-evaluates the mic branch below.
            val isMicEnabled = viewModel.micEnabled.collectAsState()
            val isLoading = viewModel.isLoading.collectAsState()
            val isTTSCompleted = viewModel.isTTSCompleted.collectAsState()
            // Emitted after the Column inside the Box, so it is drawn over the Column's top bar at
            // the top-start corner, with the trailing action as its back handler.
            WhiteRoundedTopBar(
                title = "Readability Tutor",
                onBackClick = TopBarTrailingAction(readerJourneyActivity),
            )
            // Any one of three conditions selects this branch: TTS not finished, mic on, or
            // loading. For example, TTS done with mic off and not loading selects the else branch
            // instead.
            if (!isTTSCompleted.value || isMicEnabled.value || isLoading.value) {
                // The animation shows only while the mic is on. For example, TTS still playing
                // with the mic off shows ic_mic_off.
                AsyncImage(
                    model = if (isMicEnabled.value) R.drawable.comp_mic_animation else R.drawable.ic_mic_off,
                    contentDescription = "",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .padding(bottom = 50.dp)
                        .clip(CircleShape)
                        .size(80.dp)
                        .align(Alignment.BottomCenter)
                        .clickable(
                            onClick = MicOffClickAction(viewModel, isMicEnabled)
                        ),
                )
            } else {
                // Reached only when TTS has completed and the mic and loading flags are both
                // false, so MicClickAction is offered only in that state.
                AsyncImage(
                    model = R.drawable.ic_mic_enabled,
                    contentDescription = "",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .padding(bottom = 50.dp)
                        .clip(CircleShape)
                        .size(80.dp)
                        .align(Alignment.BottomCenter)
                        .clickable(
                            onClick = MicClickAction(viewModel, isMicEnabled)
                        )
                )
            }
        }
    }

}
