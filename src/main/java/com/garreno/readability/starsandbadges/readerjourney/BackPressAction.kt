/*
 * Adapts the activity's back press into a callback the top bar can invoke.
 */
package com.garreno.readability.starsandbadges.readerjourney

internal data class BackPressAction(
    private val activity: ReaderJourneyActivity
) : () -> Unit {
    override fun invoke() {
        activity.onBackPressed()
    }
}
