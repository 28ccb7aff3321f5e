/*
 * A second back-press callback, which also calls the activity's onBackPressed directly.
 */
package com.garreno.readability.comprehension

import androidx.activity.ComponentActivity

private class ContentViewBackPressed2(
    private val readerJourneyActivity: ComponentActivity,
) : () -> Unit{
    override fun invoke() = readerJourneyActivity.onBackPressed()
}
