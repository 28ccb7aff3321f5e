package com.garreno.readability.starsandbadges.readerjourney

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.starsandbadges.model.JourneySummaryModel

/**
 * The journey screen's content: the column of ContentColumn for this state.
 */
@Composable
fun ContentViewContent(
    activity: ReaderJourneyActivity,
    uiState: State<JourneySummaryModel>,
    reader: Reader
) {
    ContentColumn(activity, uiState, reader)()
}
