/*
 * Toggles speech-to-text from the mic button: it stops the service while micRunning is true and
 * starts it otherwise.
 */
package com.garreno.readability.comprehension

import androidx.compose.runtime.State

private class ContentViewMicToggle1(
    private val viewModel: ComprehensionChatViewModel,
    private val micRunning: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (micRunning.value) viewModel.stopSttService() else
            viewModel.startSttService()
    }
}
