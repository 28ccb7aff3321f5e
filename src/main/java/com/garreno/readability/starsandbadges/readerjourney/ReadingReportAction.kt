/*
 * Handles a tap on the books-read card. It reads the current summary at tap time, shows a short
 * toast when the book list is empty, and then opens ReadingReportActivity without any extras.
 */
package com.garreno.readability.starsandbadges.readerjourney

import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.State
import com.garreno.readability.readingreport.ReadingReportActivity
import com.garreno.readability.starsandbadges.model.JourneySummaryModel

internal data class ReadingReportAction(
    private val activity: ReaderJourneyActivity,
    private val uiState: State<JourneySummaryModel>
) : () -> Unit {
    override fun invoke() {
        if (uiState.value.readBookList.isEmpty()) {
            Toast.makeText(activity, "No books read yet.", Toast.LENGTH_SHORT).show()
        }
        val intent = Intent(activity, ReadingReportActivity::class.java)
        activity.startActivity(intent)
    }
}
