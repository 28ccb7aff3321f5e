/*
 * Wraps the activity's back press as a no-argument callback for the content view.
 */
package com.garreno.readability.comprehension

import androidx.activity.ComponentActivity

private class ContentViewBackPressed1(
    private val readerJourneyActivity: ComponentActivity,
) : () -> Unit {
    override fun invoke() = readerJourneyActivity.onBackPressed()
}
