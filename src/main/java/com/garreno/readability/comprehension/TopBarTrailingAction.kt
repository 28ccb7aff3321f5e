/*
 * Same back press as the leading action, made through the activity this handler holds.
 */
package com.garreno.readability.comprehension

import androidx.activity.ComponentActivity

internal class TopBarTrailingAction(
    private val readerJourneyActivity: ComponentActivity,
) : () -> Unit {
    /**
     * As ContentViewBackPressed1: the activity's own back dispatch decides the outcome.
     */
    override fun invoke() = readerJourneyActivity.onBackPressed()
}
