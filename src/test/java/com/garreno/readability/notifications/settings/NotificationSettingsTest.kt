/*
 * Signs in a DashUser parent with one reader, opens notification settings from the parent screen,
 * turns the e-mail switch off and goes back. It then waits until the server's account holds the
 * saved settings. The save is sent on back, so the server is polled instead of read once.
 */
package com.garreno.readability.notifications.settings

import com.garreno.readability.R
import com.garreno.readability.parentmode.DashUser
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notification settings load the account's switches and save a change on back. */
@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {

    @Test fun turningEmailsOffIsSaved() {
        val user = DashUser()
        user.addReader("Mia")
        val driver = user.signIn()
        driver.tap("edit_reader")
        driver.settle()
        driver.tap("notifications_button")
        driver.settle()
        assertTrue(driver.current is NotificationSettingsActivity)
        // The switch starts checked, so one tap turns it off.
        assertTrue(driver.current.findViewById<SwitchMaterial>(R.id.email_sw).isChecked)

        driver.tap("email_sw")
        driver.back()
        driver.settle()
        // Polls for up to about ten seconds until the account has a notificationSettings object.
        assertTrue(user.awaitServer { user.account()!!.get("notificationSettings")?.isJsonObject == true })
        val saved = user.account()!!.getAsJsonObject("notificationSettings")
        // Only the e-mail switch was tapped, so aaemail is now false while rremail keeps its true
        // value.
        assertFalse(saved.get("aaemail").asBoolean)
        assertTrue(saved.get("rremail").asBoolean)
    }
}
