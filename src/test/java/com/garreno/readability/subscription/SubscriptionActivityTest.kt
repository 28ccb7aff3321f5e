/*
 * Tests the paywall and the expired-trial path, and defines the purchase helpers the cancel test
 * also uses. The billing client is not ready here, as the toast shows, so a purchase is delivered
 * by calling onPurchasesUpdated with an OK result and a Purchase built from JSON. The expired test
 * moves the server's clock eight days forward, so close resets the server after each test.
 */
package com.garreno.readability.subscription

import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.garreno.readability.app.AppDriver
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.login.Accounts
import com.garreno.readability.login.settleOn
import com.garreno.readability.payless.FreeTrialLastDayActivity
import com.garreno.readability.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** A Play purchase as billing reports it (the Play Store cannot be reached here, so the test reports it). */
fun purchase(sku: String, token: String) = Purchase(
    """{"orderId":"GPA.$token","packageName":"com.garreno.readability","productId":"$sku",
       "purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"purchaseToken":"$token","acknowledged":false}""", "")

/**
 * An OK billing result, the response a successful purchase flow reports.
 */
fun purchased(): BillingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    private val app = AppDriver()

    /** The server's clock is moved here: the next tests get a fresh server. */
    @After fun close() {
        app.close()
        StubServer.reset()
    }

    /** The paywall shows the server's plans; a purchase that billing reports is saved on the server, then home. */
    @Test fun purchaseReportedByBillingIsSavedAndLeadsHome() {
        val email = "sub${System.nanoTime()}@example.com"
        Accounts.signedInParentWithReader(email, "Mia")
        app.start(Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity::class.java))
        app.wait(1.0)
        // The annual and monthly prices and the saving badge all come from the server's plans.
        assertTrue(app.visibleTexts().containsAll(listOf("Annual", "Monthly", "139.99", "19.99", "SAVE 42%")))

        app.tap("start_subscription")
        // Tapping buy gives the not-ready toast rather than a purchase flow.
        assertEquals("Billing Client not ready. Try again later", ShadowToast.getTextOfLatestToast())

        // The annual plan is preselected; the amount saved must be the annual one.
        (app.current as SubscriptionActivity).onPurchasesUpdated(purchased(), mutableListOf(purchase("annual139", "tok-51")))
        app.settleOn(HomeActivity::class)
        val account = Accounts.account(email)!!
        // The server account must be paid and must hold the reported product id and token.
        assertTrue(account["paid"].asBoolean)
        assertEquals("annual139", account["productId"].asString)
        assertEquals("tok-51", account["purchaseToken"].asString)
    }

    /** The check: an account whose trial has ended meets the paywall from the start, gets no extension and no further. */
    @Test fun expiredTrialMeetsThePaywallAndGetsNoFurther() {
        val email = "expired${System.nanoTime()}@example.com"
        Accounts.signedInParentWithReader(email, "Leo")
        // Moving eight days forward puts the account past its trial before the app starts.
        StubServer.shiftDays(8)
        app.start()
        app.wait(1.5)
        app.settleOn(FreeTrialLastDayActivity::class)
        assertTrue(app.visibleTexts().contains("Your free trial has ended"))
        // Kept to prove the purchase button grants no extension: after the support message, the
        // trial end is unchanged.
        val trialEnd = Accounts.account(email)!!["trialEnd"].asString
        app.tap("purchase_btn")
        app.wait(1.0)
        assertTrue(app.visibleTexts().contains("Please contact customer support"))
        assertEquals(trialEnd, Accounts.account(email)!!["trialEnd"].asString)
        app.tap("OK")

        // Back from the last-day screen leads to the plain paywall, whose buy button is also
        // blocked.
        app.back()
        app.settleOn(SubscriptionActivity::class)
        app.wait(1.0)
        app.tap("start_subscription")
        assertEquals("Billing Client not ready. Try again later", ShadowToast.getTextOfLatestToast())
        app.back()
        // The last back must make settle return false, and the account must stay unpaid.
        assertFalse(app.settle())
        assertFalse(Accounts.account(email)!!["paid"].asBoolean)
    }
}
