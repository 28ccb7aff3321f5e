/*
 * Creates a parent with one reader straight on the server, signs in on the device and walks from
 * the splash screen to Home, then through the reader's overlay into the edit screen to rename the
 * reader. It then reopens the edit screen from an intent to delete the reader. Each change is
 * checked against the server's stored readers, and the rename is also checked in Home's visible
 * text.
 */
package com.garreno.readability.editreader

import android.content.Intent
import com.garreno.readability.app.AppDriver
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.login.Accounts
import com.garreno.readability.login.settleOn
import com.garreno.readability.splash.SplashScreenActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EditReaderActivityTest {
    /**
     * Each test instance gets one driver, which close releases after the test.
     */
    private val app = AppDriver()

    @After fun close() = app.close()

    /** The reader, edited from Home's overlay, is renamed on the server and Home shows the new name; then deleted, which leads home. */
    @Test fun editThenDeleteReader() {
        // nanoTime makes the e-mail unique, so a repeated run never meets an address already in
        // use.
        val user = Accounts.signUp("edit${System.nanoTime()}@example.com")
        val pid = user["agentid"].asLong
        val chid = Accounts.addReader(pid, "Sam")
        Accounts.signIn(user)
        Accounts.allowPermissions()
        val ctx = RuntimeEnvironment.getApplication()
        app.start(Intent(ctx, SplashScreenActivity::class.java))
        // The splash screen moves on by itself, so 1.5 seconds are let pass before Home is
        // awaited.
        app.wait(1.5)
        app.settleOn(HomeActivity::class)
        app.tap("Skip") // the tutorial
        app.tap("Parent")
        app.tap("layout_reader_2") // the selected reader: its overlay, shown once the dashboard has scrolled to the top
        app.until { "Edit" in app.visibleTexts() }
        app.tap("overlay_edit_btn")
        app.settleOn(EditReaderActivity::class)
        app.type("child_name_et", "Samuel")
        app.tap("confirm_check_container")
        app.tap("update_reader_btn")
        app.settleOn(HomeActivity::class)
        // The server is read first. Home's text may show the new name only after more settling,
        // which is why the until comes before the screen assertion.
        assertEquals("Samuel", Accounts.readersOf(pid).single()["firstname"].asString)
        app.until { "Samuel" in app.visibleTexts() }
        assertTrue(app.visibleTexts().contains("Samuel"))

        // The edit screen is opened directly, with READER_ID set to the id that addReader
        // returned.
        app.launch(Intent(ctx, EditReaderActivity::class.java).putExtra("READER_ID", chid))
        app.settle()
        app.tap("delete_reader_btn")
        // This taps the dialog's Delete button by its text, after delete_reader_btn has opened the
        // dialog.
        app.tap("Delete")
        app.settleOn(HomeActivity::class)
        assertTrue(Accounts.readersOf(pid).isEmpty())
    }
}
