/*
 * Covers sign-up from the form. A new e-mail makes an account and leads to adding a first reader;
 * an e-mail already in use leads to the sign-in form with that e-mail filled in. Each test builds
 * a unique address from System.nanoTime, so accounts left on the server by earlier runs do not
 * clash.
 */
package com.garreno.readability.signup

import android.content.Intent
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.addreader.AddReaderActivity
import com.garreno.readability.app.AppDriver
import com.garreno.readability.login.Accounts
import com.garreno.readability.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignUpActivityTest {
    /**
     * One driver per test instance; close shuts it down after each test.
     */
    private val app = AppDriver()

    @After fun close() = app.close()

    /**
     * Starts the sign-up screen directly, fills every field with fixed values except the e-mail,
     * then submits and settles.
     */
    private fun fillIn(email: String) {
        app.start(Intent(RuntimeEnvironment.getApplication(), SignUpActivity::class.java))
        app.type("first_name", "Pat")
        app.type("last_name", "Parent")
        app.type("username", email)
        app.type("password", "secret123")
        app.tap("sign_up")
        app.settle()
    }

    /** Signing up makes the account on the server and asks for a first reader before the paywall. */
    @Test fun signUpCreatesAccountAndAsksForReader() {
        val email = "new${System.nanoTime()}@example.com"
        fillIn(email)
        assertEquals("Parent", Accounts.account(email)!!["lastname"].asString)
        assertTrue(app.current is AddReaderActivity)
        assertTrue(app.current.intent.getBooleanExtra("isBeforePaywall", false))
    }

    /** An e-mail already in use is told on a sheet, which offers the sign-in form with that e-mail filled in. */
    @Test fun emailInUseLeadsToSignInWithEmail() {
        val email = "used${System.nanoTime()}@example.com"
        Accounts.signUp(email)
        fillIn(email)
        // Waits a second for the server's in-use answer before the sheet's text is read.
        app.wait(1.0)
        assertTrue("This email is already in use." in app.visibleTexts())
        app.tap("go_to_sign_in_button")
        app.settle()
        assertTrue(app.current is LoginActivity)
        assertEquals(email, app.current.findViewById<TextView>(R.id.username).text.toString())
    }
}
