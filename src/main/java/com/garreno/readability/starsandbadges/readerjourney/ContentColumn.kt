/*
 * Lays out the journey screen as a status-bar-padded column, with a fixed top bar above a
 * scrolling body that holds the profile, the stat cards, the books read and the streak days. Each
 * section reads from the shared uiState, so the body redraws when the view model emits a new
 * summary. Clicks go through small data-class callbacks that hold the activity and the state and
 * start other screens.
 */
package com.garreno.readability.starsandbadges.readerjourney

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import com.garreno.readability.R
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.starsandbadges.model.JourneySummaryModel

internal data class ContentColumn(
    private val activity: ReaderJourneyActivity,
    private val uiState: State<JourneySummaryModel>,
    private val reader: Reader,

    ) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .padding(
                    horizontal = dimensionResource(id = R.dimen.reader_journey_horizontal_padding),
                    vertical = 0.dp
                )
        ) {
            // Kept outside the scrolling column, so the back button stays visible while the body
            // scrolls.
            TopBar(
                title = "My child's journey",
                onBackClick = BackPressAction(activity)
            )

            // rememberScrollState keeps the scroll offset across recompositions.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                ReaderProfile(
                    uiState.value.childrenName,
                    uiState.value.childrenImageUrl,
                    activity
                )

                Spacer(modifier = Modifier.height(20.dp))
                // StatNavigation maps the tapped card's position, 1, 2 or 3, to the screen it
                // opens.
                ReaderBaseStats(
                    uiState.value.level,
                    uiState.value.totalNumberOfStars,
                    uiState.value.totalNumberOfBadges,
                    uiState.value.currentBadge,
                    StatNavigation(activity, reader, uiState)
                )

                Spacer(modifier = Modifier.height(20.dp))
                // ReadingReportAction receives the State object itself, so it reads the book list
                // when the tap happens rather than when the screen was drawn.
                ReadBooksView(uiState.value.readBookList, ReadingReportAction(activity, uiState))
                Spacer(modifier = Modifier.height(20.dp))
                StreakDays(uiState.value.streakDays)
                Spacer(modifier = Modifier.height(50.dp))
            }
        }
    }
}
