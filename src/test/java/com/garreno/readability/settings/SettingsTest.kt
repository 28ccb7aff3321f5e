/*
 * Signs in a parent with one reader, opens settings and signs out. It then checks that the auth
 * landing screen is showing and that the stored UserId preference reads 0.
 */
package com.garreno.readability.settings

import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.login.AuthLandingActivity
import com.garreno.readability.parentmode.DashUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings menu opens from the header, and signing out ends the session. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test fun signOutClearsTheSessionAndReturnsToLanding() {
        val user = DashUser()
        user.addReader("Mia")
        val driver = user.signIn()

        driver.tap("edit_reader")
        driver.settle()
        // The header's edit_reader button opens the settings menu, not a reader editor.
        assertTrue(driver.current is SettingsActivity)
        driver.tap("sign_out_button")
        driver.settle()

        assertTrue(driver.current is AuthLandingActivity)
        assertEquals(0L, PrefsConfig.getLong("UserId"))
    }
}
