/*
 * Walks an account through the end of its free trial by moving StubServer's clock and restarting
 * the app with AppDriver. Accounts creates the account already signed in. The server's days are
 * then shifted and the app is started, so the splash routes to the screen that the date calls for;
 * settleOn waits for the given activity class and returns it. Server-side account fields are read
 * back through Accounts.account to check what the taps changed. The shifted clock belongs to
 * StubServer, so close resets the server after each test.
 */
package com.garreno.readability.payless

import android.content.Intent
import android.net.Uri
import android.view.View
import com.garreno.readability.app.AppDriver
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.login.Accounts
import com.garreno.readability.login.settleOn
import com.garreno.readability.splash.SplashScreenActivity
import com.garreno.readability.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaylessTrialTest {
    /**
     * A var because the test closes this driver and starts a new one after the clock moves a
     * second time.
     */
    private var app = AppDriver()

    /** The server's clock is moved here: the next tests get a fresh server. */
    @After fun close() {
        app.close()
        StubServer.reset()
    }

    /** On the trial's last day the start shows the last-day screen, which extends the trial by 7 days;
     *  on the extended trial's last day it shows the payless paywall with the server's plans, and Close goes home. */
    @Test fun lastDayExtendsTheTrialThenThePaylessPaywallShows() {
        // nanoTime makes a repeat of the address across runs unlikely, so each run works on its
        // own account.
        val email = "payless${System.nanoTime()}@example.com"
        Accounts.signedInParentWithReader(email, "Mia")
        // Six days forward puts the account on its trial's last day, which the "Only 1 days left"
        // text then confirms.
        StubServer.shiftDays(6)
        app.start()
        app.wait(1.5)
        app.settleOn(FreeTrialLastDayActivity::class)
        assertTrue(app.visibleTexts().contains("Only 1 days left until your free trial ends"))
        // The end date is read before the extension so the new one can be checked as exactly seven
        // days later.
        val trialEnd = Accounts.account(email)!!["trialEnd"].asString

        app.tap("purchase_btn")
        app.wait(1.0)
        assertTrue(app.visibleTexts().contains("Your trial has been extended"))
        app.tap("OK")
        app.settleOn(HomeActivity::class)
        app.wait(1.5)
        val account = Accounts.account(email)!!
        assertTrue(account["extended"].asBoolean)
        // Parsing as LocalDate needs trialEnd in ISO yyyy-MM-dd form; toString gives that same
        // form back for the comparison.
        assertEquals(java.time.LocalDate.parse(trialEnd).plusDays(7).toString(), account["trialEnd"].asString)

        // The first driver is closed before the clock moves, so the next start runs in a new app
        // against the shifted date.
        app.close()
        // Seven more days reach the last day of the extended trial, because the extension added
        // seven.
        StubServer.shiftDays(7)
        app = AppDriver()
        // The paywall shows once a day on its own; the trial notification's link opens it again the same day.
        app.start(Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://links.example/payless-trial")))
        app.wait(1.5)
        // settleOn returns the activity, so its close button can be read directly.
        val paywall = app.settleOn(NewSubscriptionActivity::class)
        app.wait(1.0)
        assertTrue(app.visibleTexts().containsAll(listOf("Upgrade now! Only 1 days left until your free trial ends", "Annual", "139.99")))
        assertEquals(View.VISIBLE, paywall.findViewById<View>(com.garreno.readability.R.id.close_image).visibility)
        app.tap("close_image")
        app.settleOn(HomeActivity::class)
    }
}
