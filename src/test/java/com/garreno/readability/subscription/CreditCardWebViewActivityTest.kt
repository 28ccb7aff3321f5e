/*
 * Opens the card-payment web view with a portal address for a signed-in account. It checks that
 * the address was loaded and that a restore is marked pending in preferences. It then reports the
 * portal's offer-done page to the web view's client, taps skip and answers No to the stay prompt.
 * It expects the splash screen and the pending restore cleared.
 */
package com.garreno.readability.subscription

import android.content.Intent
import android.webkit.WebView
import com.garreno.readability.R
import com.garreno.readability.app.AppDriver
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.login.Accounts
import com.garreno.readability.login.settleOn
import com.garreno.readability.splash.SplashScreenActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreditCardWebViewActivityTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    /** The card offer opens in the web view (a restore is pending meanwhile); leaving the redeemed
     *  offer's page with "No" restores the subscription on the server and starts the app again. */
    @Test fun cardOfferPageThenLeavingRestores() {
        val email = "card${System.nanoTime()}@example.com"
        Accounts.signIn(Accounts.signUp(email))
        val url = "https://portal.example/vf.aspx?email=$email"
        app.start(Intent(RuntimeEnvironment.getApplication(), CreditCardWebViewActivity::class.java).putExtra("webViewUrl", url))
        val web = app.current.findViewById<WebView>(R.id.web_view)
        // lastLoadedUrl is the shadow's record of loadUrl, so this proves the extra reached the
        // web view.
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(PrefsConfig.getBoolean("needsRestore"))

        // The portal moves on to its offer-done page (the web view here loads no pages, so the test reports it).
        shadowOf(web).webViewClient.onPageStarted(web, "https://portal.example/offerdone.aspx", null)
        app.tap("skip")
        // Skip brings up the stay prompt after the offer-done page reported above.
        assertTrue(app.visibleTexts().contains("Do you want to stay and finish redeeming your offer?"))
        app.tap("No")
        app.settleOn(SplashScreenActivity::class)
        assertFalse(PrefsConfig.getBoolean("needsRestore"))
    }
}
