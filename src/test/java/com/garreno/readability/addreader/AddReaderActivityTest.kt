/*
 * End-to-end Robolectric test of the add-reader wizard. It taps and types through the steps with
 * AppDriver, checks the saved reader through Accounts, then follows explore to HomeActivity and on
 * to the reader's contact form. Each settle between steps lets the next step's views appear before
 * they are touched.
 */
package com.garreno.readability.addreader

import android.content.Intent
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.addreader.success.AddSuccessActivity
import com.garreno.readability.app.AppDriver
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.home.ReadersModel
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
class AddReaderActivityTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    /** The six steps add the reader on the server; explore then opens home with it; the contact form has the phone given. */
    @Test fun wizardAddsReaderAndSuccessOpensHome() {
        val user = Accounts.signUp("reader${System.nanoTime()}@example.com")
        Accounts.signIn(user)
        Accounts.allowPermissions()
        val ctx = RuntimeEnvironment.getApplication()
        app.start(Intent(ctx, AddReaderActivity::class.java).putExtra("isBeforePaywall", true))
        app.type("child_name_edittext", "Nora")
        // tap falls back to visible text, so this taps the view showing 7; the age of 7 is checked
        // below.
        app.tap("7")
        app.tap("next_button")
        app.settle()
        app.tap("2")
        app.tap("next_button")
        app.settle()
        app.type("reading_goal_edittext", "15")
        // The next three steps are passed without any input.
        repeat(3) { app.tap("next_button"); app.settle() }
        app.tap("confirmation_check_container")
        app.type("phone_number_edit_text", "2025550143")
        app.tap("next_button")
        app.settleOn(AddSuccessActivity::class)
        // single() fails unless exactly one reader was saved for the account.
        val reader = Accounts.readersOf(user["agentid"].asLong).single()
        assertEquals("Nora", reader["firstname"].asString)
        assertEquals(7, reader["age"].asInt)
        assertEquals(15, reader["mpd"].asInt)
        app.tap("explore")
        val home = app.settleOn(HomeActivity::class)
        // The "readers" extra, a serialized ReadersModel, must list only the new reader.
        assertEquals(listOf("Nora"), (home.intent.getSerializableExtra("readers") as ReadersModel).readers.map { it.firstname })
        app.tap("Skip") // the dashboard's coach dialog, at the first visit
        app.tap("edit_reader")
        app.settle()
        app.tap("contact_button")
        app.settle()
        // The digits typed in the wizard come back with a +1 prefix.
        assertEquals("+12025550143", app.current.findViewById<TextView>(R.id.phone_number_edit_text).text.toString())
    }
}
