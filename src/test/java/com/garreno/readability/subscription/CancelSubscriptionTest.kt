/*
 * Runs a full cancel as a subscriber. An account with a reader logs in through the form, and a
 * purchase is reported to the paywall through onPurchasesUpdated. The cancel path then runs from
 * the subscription settings through the feedback form, the rebuttal offer and a confirm dialog.
 * The server's cancelled flag is read twice: false while the offer shows and true at the end.
 */
package com.garreno.readability.subscription

import android.content.Intent
import com.garreno.readability.app.AppDriver
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.login.Accounts
import com.garreno.readability.login.LoginActivity
import com.garreno.readability.login.settleOn
import com.garreno.readability.settings.subscription.SubscriptionSettingsActivity
import com.garreno.readability.subscription.cancelsubscription.CancelRebuttalActivity
import com.garreno.readability.subscription.cancelsubscription.CancelSubscriptionActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CancelSubscriptionTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    /** A subscriber cancels from the subscription settings; the server's rebuttal offer shows, is
     *  declined, and the confirmed cancel is saved on the server. */
    @Test fun cancelShowsTheRebuttalOfferThenCancels() {
        val email = "cancel${System.nanoTime()}@example.com"
        val user = Accounts.signUp(email)
        Accounts.addReader(user["agentid"].asLong, "Mia")
        Accounts.allowPermissions()
        val ctx = RuntimeEnvironment.getApplication()
        app.start(Intent(ctx, LoginActivity::class.java))
        app.type("username", email)
        app.type("password", "secret123")
        app.tap("login")
        app.settleOn(HomeActivity::class)
        app.launch(Intent(ctx, SubscriptionActivity::class.java))
        app.wait(1.0)
        (app.current as SubscriptionActivity).onPurchasesUpdated(purchased(), mutableListOf(purchase("annual139", "tok-54")))
        app.settleOn(HomeActivity::class)

        app.launch(Intent(ctx, SubscriptionSettingsActivity::class.java))
        app.wait(1.0)
        // The same id names two buttons: this one is on the subscription settings screen, and the
        // one below submits the cancel form.
        app.tap("cancel_button")
        app.settleOn(CancelSubscriptionActivity::class)
        app.type("phone_number_edit_text", "5551234567")
        app.type("feedback_edit_text", "We read on paper now")
        app.tap("cancel_button")
        app.settleOn(CancelRebuttalActivity::class)
        assertTrue(app.visibleTexts().containsAll(listOf("Stay and get 50% off your next 3 months.", "50% off", "No thanks, cancel")))
        // Reaching the rebuttal must not cancel yet.
        assertFalse(Accounts.account(email)!!["cancelled"].asBoolean)

        // Declining the offer asks for confirmation; Yes sends the cancel and OK dismisses the
        // result.
        app.tap("cancel_offer_button")
        app.tap("Yes")
        app.wait(1.0)
        assertTrue(app.visibleTexts().contains("Your subscription has been cancelled."))
        app.tap("OK")
        app.settleOn(SubscriptionSettingsActivity::class)
        assertTrue(Accounts.account(email)!!["cancelled"].asBoolean)
    }
}
