/*
 * Robolectric tests that set up real server state through Accounts and StubServer, drive
 * PersonalDetailsActivity through AppDriver, and then check the server and the stored preferences.
 * Each test calls openDetails first. The @After hook closes the activities before resetting the
 * server.
 */
package com.garreno.readability.accountinfo

import android.content.Intent
import com.garreno.readability.app.AppDriver
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.login.Accounts
import com.garreno.readability.login.AuthLandingActivity
import com.garreno.readability.login.settleOn
import com.garreno.readability.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersonalDetailsActivityTest {
    private val app = AppDriver()
    private val ctx = RuntimeEnvironment.getApplication()

    /** The server's clock may be moved here: the next tests get a fresh server. */
    @After fun close() {
        app.close()
        StubServer.reset()
    }

    private fun openDetails(email: String, expired: Boolean = false) {
        val user = Accounts.signUp(email)
        // The reader's name Kai is what changedNameIsSavedOnServer later looks for on screen.
        Accounts.addReader(user["agentid"].asLong, "Kai")
        Accounts.signIn(user)
        if (expired) StubServer.shiftDays(30) // the token's lifetime on the server's calendar
        app.start(Intent(ctx, PersonalDetailsActivity::class.java))
        app.settle()
    }

    /** The parent's details are shown from the server, and a changed name is saved there. */
    @Test fun changedNameIsSavedOnServer() {
        // nanoTime makes each address unique, so a sign-up never runs into an account left by
        // another test.
        val email = "details${System.nanoTime()}@example.com"
        openDetails(email)
        assertTrue("Kai" in app.visibleTexts())
        app.type("last_name", "Smith")
        app.type("phone_number_edit_text", "2025550143") // the button is enabled for a valid number only
        app.tap("update_reader_btn")
        app.settle()
        // !! fails the test with a NullPointerException when no account with that email exists.
        assertEquals("Smith", Accounts.account(email)!!["lastname"].asString)
    }

    /** An expired token ends the session: the reader list's call (BaseAPIHelper) gets 401 and leads back to sign-in. */
    @Test fun expiredTokenLogsOut() {
        openDetails("expired${System.nanoTime()}@example.com", expired = true)
        app.settleOn(AuthLandingActivity::class)
        // Checks that the key is gone from the preferences altogether, not merely emptied.
        assertFalse(PrefsConfig.contains("UserToken"))
    }
}
