/*
 * Works as a () -> Unit tap handler that reads micRunning on each tap, so one instance stays
 * correct across state changes.
 */
package com.garreno.readability.comprehension

import androidx.compose.runtime.State

internal class MicOffClickAction(
    private val viewModel: ComprehensionChatViewModel,
    private val micRunning: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // As ContentViewMicToggle1: a running mic sends the answer, otherwise it is opened.
        if (micRunning.value) viewModel.stopSttService() else
            viewModel.startSttService()
    }
}
