/*
 * Routes a tap on a stat card to its screen and reads the summary State at tap time, so the counts
 * are current. The path and badges screens get the reader and the star total, and the badges
 * screen also gets the current badge order and a true from_parent_dashboard flag. The stars screen
 * gets no extras, and any other code does nothing.
 */
package com.garreno.readability.starsandbadges.readerjourney

import android.content.Intent
import androidx.compose.runtime.State
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.starsandbadges.badges.BadgesActivity
import com.garreno.readability.starsandbadges.model.JourneySummaryModel
import com.garreno.readability.starsandbadges.path.PathActivity
import com.garreno.readability.starsandbadges.starsearned.StarsEarnedActivity

internal data class StatNavigation(
    private val activity: ReaderJourneyActivity,
    private val reader: Reader,
    private val uiState: State<JourneySummaryModel>
) : (Int) -> Unit {
    // 1 opens the path, 2 the stars earned, 3 the badges
    override fun invoke(
        statClick: Int,
    ) {
        when (statClick) {
            1 -> {
                val i = Intent(activity, PathActivity::class.java)
                i.putExtra("reader", reader)
                i.putExtra("stars_count", uiState.value.totalNumberOfStars)
                activity.startActivity(i)
            }
            2 -> {
                val intent = Intent(activity, StarsEarnedActivity::class.java)
                activity.startActivity(intent)
            }
            3 -> {
                val i = Intent(activity, BadgesActivity::class.java)
                i.putExtra("reader", reader)
                i.putExtra("stars_count", uiState.value.totalNumberOfStars)
                // run adds current_badge_id only when a current badge exists; otherwise that extra
                // is absent from the intent.
                uiState.value.currentBadge?.run { i.putExtra("current_badge_id", order) }
                i.putExtra("from_parent_dashboard", true)
                activity.startActivity(i)
            }
        }
    }
}
