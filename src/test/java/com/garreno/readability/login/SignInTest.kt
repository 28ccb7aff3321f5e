/*
 * Walks the sign-in screens against StubServer: the landing screen's mode switch, e-mail login
 * into Home, the form's own error and the server's error, the forgot-password request, and a
 * child's login with a code and PIN. Accounts are made directly on the server through Accounts,
 * with a fresh e-mail each time, before any screen starts. So every test except the first begins
 * with a parent who has one reader. Each test has its own AppDriver, which is closed after it.
 */
package com.garreno.readability.login

import android.content.Intent
import com.garreno.readability.app.AppDriver
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.home.ReadersModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.stubserver.StubServer
import com.garreno.readability.ui.ForgotPasswordActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = AppDriver()
    private val ctx = RuntimeEnvironment.getApplication()

    @After fun close() = app.close()

    /**
     * Returns the e-mail and the new reader's id. Nothing is stored on the device, so the test
     * must log in through a screen, typing Accounts' default password.
     */
    private fun parentWithReader(name: String): Pair<String, Long> {
        val email = "login${System.nanoTime()}@example.com"
        val user = Accounts.signUp(email)
        Accounts.allowPermissions()
        return email to Accounts.addReader(user["agentid"].asLong, name)
    }

    /** The landing screen switches between sign-up and sign-in; e-mail leads to the login form, whose back arrow returns. */
    @Test fun landingTogglesModesAndOpensEmailLogin() {
        app.start(Intent(ctx, AuthLandingActivity::class.java))
        assertTrue("Sign Up" in app.visibleTexts())
        // The link is tapped by its visible text, and afterwards the same screen shows Sign In.
        app.tap("Already have an account? Sign In")
        assertTrue("Sign In" in app.visibleTexts())
        app.tap("login_with_email")
        app.settle()
        assertTrue(app.current is LoginActivity)
        app.tap("back_arrow")
        app.settle()
        assertTrue(app.current is AuthLandingActivity)
    }

    /** E-mail login stores the session and opens home in parent mode with the server's readers. */
    @Test fun emailLoginOpensHomeWithReaders() {
        val (email, _) = parentWithReader("Ava")
        app.start(Intent(ctx, LoginActivity::class.java))
        app.type("username", email)
        // secret123 is the password Accounts.signUp uses when none is given.
        app.type("password", "secret123")
        app.tap("login")
        val home = app.settleOn(HomeActivity::class)
        // Home was opened with mode set to true, which is parent mode, and a readers extra holding
        // the server's readers.
        assertTrue(home.intent.getBooleanExtra("mode", false))
        assertEquals(listOf("Ava"), (home.intent.getSerializableExtra("readers") as ReadersModel).readers.map { it.firstname })
        assertTrue(PrefsConfig.getString("UserToken").isNotEmpty())
    }

    /** An empty field shows the form's error, a wrong password the server's message; the form stays. */
    @Test fun emptyFieldAndWrongPasswordShowErrors() {
        val (email, _) = parentWithReader("Eli")
        app.start(Intent(ctx, LoginActivity::class.java))
        // Nothing has been typed, and no settle is needed before the form's own message shows.
        app.tap("login")
        assertTrue("Please enter your email address." in app.visibleTexts())
        app.type("username", email)
        app.type("password", "wrong-password")
        app.tap("login")
        app.settle()
        assertTrue(app.current is LoginActivity)
        // The server's message is shown as a toast, so it is read from Robolectric's latest toast
        // and not from the view tree.
        assertEquals("The email or password is not correct.", ShadowToast.getTextOfLatestToast())
    }

    /** Forgot password sends the e-mail and shows the server's answer. */
    @Test fun forgotPasswordShowsServersAnswer() {
        val (email, _) = parentWithReader("Zoe")
        app.start(Intent(ctx, ForgotPasswordActivity::class.java))
        app.type("username", email)
        app.tap("forgot_password")
        app.settle()
        assertTrue(app.visibleTexts().any { it.startsWith("We sent a link to reset your password") })
    }

    /** A child signs in with the reader's login code and PIN and lands on home as a school login. */
    @Test fun childIdLoginOpensHome() {
        val (_, chid) = parentWithReader("Max")
        // The server supplies the login code and PIN for this reader.
        val (code, pin) = StubServer.childLogin(chid)
        app.start(Intent(ctx, SchoolLoginActivity::class.java))
        app.type("username", code)
        app.type("password", pin)
        app.tap("login")
        app.settleOn(HomeActivity::class)
        // A child login is recorded by the isSchoolLogin flag and by the reader's id stored under
        // child_login_id.
        assertTrue(PrefsConfig.getBoolean("isSchoolLogin"))
        assertEquals(chid, PrefsConfig.getLong("child_login_id"))
    }
}
