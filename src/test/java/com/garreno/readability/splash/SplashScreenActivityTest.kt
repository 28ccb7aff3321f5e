/*
 * Checks where the splash screen sends a signed-in parent who has a reader. Normally it goes to
 * home with the server's readers; when opened from the parent-mode link, home shows with the child
 * fragment hidden. Each test first makes and signs in the account on the server, starts the
 * splash, waits 1.5 seconds and settles on home.
 */
package com.garreno.readability.splash

import android.content.Intent
import android.net.Uri
import com.garreno.readability.app.AppDriver
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.home.ReadersModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.login.Accounts
import com.garreno.readability.login.settleOn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    private fun signedInParentWithReader(name: String) {
        Accounts.signedInParentWithReader("splash${System.nanoTime()}@example.com", name)
    }

    /** A signed-in parent whose trial is on is routed from the splash to home with the server's readers. */
    @Test fun signedInParentIsRoutedToHomeWithReaders() {
        signedInParentWithReader("Mia")
        app.start()
        app.wait(1.5)
        val home = app.settleOn(HomeActivity::class)
        // Home receives the readers as a serializable ReadersModel extra; only their first names
        // are compared.
        assertEquals(listOf("Mia"), (home.intent.getSerializableExtra("readers") as ReadersModel).readers.map { it.firstname })
    }

    /** The parent-mode link is remembered, so home opens the parent dashboard rather than the child's. */
    @Test fun parentModeLinkOpensHomeInParentMode() {
        signedInParentWithReader("Leo")
        val ctx = RuntimeEnvironment.getApplication()
        // Opens the splash the way a link does: an ACTION_VIEW intent with the link as its data.
        app.start(Intent(ctx, SplashScreenActivity::class.java).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://links.example/parent-mode")))
        app.wait(1.5)
        val home = app.settleOn(HomeActivity::class)
        // The link must be stored as parent_mode, and the fragment tagged child must be hidden.
        assertEquals("parent_mode", PrefsConfig.getString("showLinkScreen"))
        assertTrue(home.supportFragmentManager.findFragmentByTag("child")!!.isHidden)
    }
}
