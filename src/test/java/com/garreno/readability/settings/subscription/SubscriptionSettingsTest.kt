/*
 * Sets up a subscribed parent, opens the subscription settings and waits for the plan to load from
 * the server. It then checks that the plan name, its description, the payment store, and the offer
 * and action buttons all show.
 */
package com.garreno.readability.settings.subscription

import com.garreno.readability.parentmode.DashUser
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A subscriber's plan, payment method and plan change offer, from the settings menu. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionSettingsTest {

    @Test fun monthlySubscriberSeesPlanAndAnnualOffer() {
        val user = DashUser()
        user.addReader("Mia")
        user.subscribe()
        val driver = user.signIn()
        driver.tap("edit_reader")
        driver.settle()
        driver.tap("subscription_button")
        driver.settle()

        assertTrue(driver.current is SubscriptionSettingsActivity)
        // The screen fills in after the server answers, so this waits on the plan name before
        // reading all texts at once.
        user.awaitServer { driver.visibleTexts().contains("Monthly plan") }
        val texts = driver.visibleTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Monthly plan", "You have a monthly subscription.",
            "Google Play", "Save with the annual plan", "Change plan", "Cancel subscription")))
    }
}
