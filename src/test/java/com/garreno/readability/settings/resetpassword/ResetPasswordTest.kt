/*
 * Opens the change-password screen and first submits two different passwords, expecting the
 * mismatch message. It then corrects the confirmation and expects the settings menu, with the
 * server account's password now the new one.
 */
package com.garreno.readability.settings.resetpassword

import com.garreno.readability.parentmode.DashUser
import com.garreno.readability.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The new password is checked on the screen, then saved on the server. */
@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest {

    @Test fun mismatchIsRefusedThenNewPasswordIsSaved() {
        val user = DashUser()
        user.addReader("Mia")
        val driver = user.signIn()
        driver.tap("edit_reader")
        driver.settle()
        driver.tap("change_password_button")
        driver.settle()
        assertTrue(driver.current is ResetPasswordActivity)

        driver.type("new_password_et", "newsecret1")
        driver.type("confirm_new_password_et", "newsecret2")
        driver.tap("reset_password_bt")
        driver.settle()
        assertTrue(driver.visibleTexts().contains("You entered different passwords. Please try again!"))
        // Dismisses the message so the form can be edited again; the new-password field keeps its
        // text.
        driver.tap("OK")

        driver.type("confirm_new_password_et", "newsecret1")
        driver.tap("reset_password_bt")
        driver.settle()
        assertTrue(driver.current is SettingsActivity)
        // account() can return null when the server has no such account; the !! then fails the
        // test.
        assertEquals("newsecret1", user.account()!!.get("password").asString)
    }
}
