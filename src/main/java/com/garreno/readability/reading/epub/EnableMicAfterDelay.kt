/*
 * Re-enables the mic toggle after a 500 ms delay; because it suspends, callers must run it in a
 * coroutine.
 */
package com.garreno.readability.reading.epub

import android.widget.ImageView
import com.garreno.readability.R
import kotlinx.coroutines.delay

suspend fun SampleReaderActivity.enableMicAfterDelay() {
    delay(500)
    findViewById<ImageView>(R.id.mic_toggle).isEnabled = true
}
