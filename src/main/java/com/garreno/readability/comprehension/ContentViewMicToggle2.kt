/*
 * Same mic toggle as the first one; micRunning is read when the callback runs, which decides
 * between stop and start.
 */
package com.garreno.readability.comprehension

import androidx.compose.runtime.State

private class ContentViewMicToggle2(
    private val viewModel: ComprehensionChatViewModel,
    private val micRunning: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (micRunning.value) viewModel.stopSttService() else
            viewModel.startSttService()
    }
}
