/*
 * Flow collector that logs each non-empty recognizer state string to the activity's logs service,
 * dropping empty strings; a null service means nothing is logged.
 */
package com.garreno.readability.reading.epub

import com.garreno.readability.reading.logs.LogsService
import kotlinx.coroutines.flow.FlowCollector

class RecognizerStateCollector(private val activity: SampleReaderActivity) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        if (value.isEmpty()) {
            return
        } else {
            activity.logsService?.addRecognizerState(value)
        }
    }
}
