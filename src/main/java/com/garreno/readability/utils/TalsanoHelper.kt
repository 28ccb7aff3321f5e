/*
 * Shows Talsano surveys. Callers either ask for a survey by event name or ask for the
 * product-market-fit survey. Both paths push user traits to Talsano, store the event name under
 * the talsano_event preference, then invoke the event. The market-fit path first checks per-user
 * preference keys and date gaps before doing any of this. reset handles Talsano not being
 * initialized by initializing it and resetting again.
 */
package com.garreno.readability.utils

import android.content.Context
import com.garreno.readability.core.data.model.BookModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.ReadabilityApplication
import com.garreno.readability.ui.utils.DatesUtils
import com.orhanobut.hawk.Hawk
import com.talsano.surveys.Talsano
import com.talsano.surveys.traits.UserTrait
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

object TalsanoHelper {
    fun showSurveyWithTraits(event: String, book: BookModel? = null) {
        // Traits are pushed before the event is invoked, so the event runs with the current user
        // and book traits.
        setTraits(book)
        invokeEventAndTrack(event)
    }

    fun reset(context: Context? = null) {
        // with a small chance it could happen that Talsano will be not initialized
        // so try to initialize it, otherwise it could crash
        try {
            Talsano.reset()
        } catch (ex: IllegalStateException) {
            try {
                if (context == null)
                    // With no context, this falls back to the application instance; if that is
                    // null nothing is initialized, the next reset can throw again, and that is
                    // only logged.
                    ReadabilityApplication.appInstance?.let { Talsano.init(it.applicationContext) }
                else
                    Talsano.init(context)

                Talsano.reset()
            } catch (ex: Exception) {
                Timber.e(ex)
            }
        }
    }

    /**
     * Builds the whole trait list and hands it over in one setUserTraits call. Book title and id
     * are added only when a book is given, and a missing stored email is sent as an empty string.
     */
    private fun setTraits(book: BookModel?) {
        val userTraits = ArrayList<UserTrait>()

        userTraits.add(UserTrait("user_id", PrefsConfig.getLong("UserId").toString()))
        userTraits.add(UserTrait("app_version", "4.3.8.0"))
        userTraits.add(UserTrait("environment", "production"))
        book?.let {
            userTraits.add(UserTrait("book_title", it.title))
            userTraits.add(UserTrait("book_id", it.bookId.toString()))
        }
        userTraits.add(UserTrait("platform", "Android"))

        userTraits.add(UserTrait.Email(Hawk.get<String>("user_email") ?: ""))

        Talsano.setUserTraits(userTraits)
    }

    private fun invokeEventAndTrack(event: String) {
        // An empty event name is ignored: nothing is stored, invoked or tracked.
        if (event.isEmpty()) return

        try {
            PrefsConfig.setString("talsano_event", event)
            Talsano.invokeEvent(event)

            // Tracking runs only if invokeEvent did not throw, e.g. event "onboarding" is tracked
            // as "survey_popup_onboarding".
            TrackingHelper.trackEvent("survey_popup_$event")
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    fun showMarketFitSurvey(date: String) {
        val userId = PrefsConfig.getLong("UserId")
        // Both the flag key and the timestamp key end with the user id, so each user keeps
        // separate market-fit state.
        if (PrefsConfig.getBoolean("market_fit_was_showed" + userId)) {
            return
        }

        val userSubscriptionDate = DatesUtils.convertToDate("MMM d yyyy", date)

        val userSubscribed = DatesUtils.getDaysDifference(userSubscriptionDate)
        // For example, 13 days since subscribing returns early, and 14 continues.
        if (userSubscribed < 14)
            return

        val lastDate = PrefsConfig.getLong("market_fit_last_showed" + userId)
        val lastDateSubscribed = DatesUtils.getDaysDifference(lastDate)
        if (lastDateSubscribed < 1)
            return

        setTraits(null)

        val event = "product-market-fit"
        PrefsConfig.setString("talsano_event", event)

        // The last-shown time is saved only after invokeEvent succeeds; on failure Talsano is
        // reset instead and nothing is recorded.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                Talsano.invokeEvent(event)
                PrefsConfig.setLong("market_fit_last_showed" + userId, Calendar.getInstance().timeInMillis)
            } catch (ex: Exception) {
                try {
                    Talsano.reset()
                } catch (resetEx: Exception) {
                    Timber.e(resetEx)
                }
            }
        }
    }
}
