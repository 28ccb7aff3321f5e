/*
 * Goes from home through the reader's edit and data management screens to DeleteAccountActivity,
 * picks a reason from its list and confirms. The test then checks, through DashUser, that the
 * server no longer has the account. It also checks that the app shows the sign-in landing screen
 * with a notice, and that the server recorded an account_deleted event whose remark is the chosen
 * reason.
 */
package com.garreno.readability.settings

import com.garreno.readability.login.AuthLandingActivity
import com.garreno.readability.parentmode.DashUser
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Deleting the account from data management removes it on the server and signs out. */
@RunWith(RobolectricTestRunner::class)
class DeleteAccountTest {

    @Test fun accountIsDeletedWithTheChosenReason() {
        val user = DashUser()
        user.addReader("Mia")
        val driver = user.signIn()
        driver.tap("edit_reader")
        driver.settle()
        driver.tap("data_management_button")
        driver.settle()
        driver.tap("delete_account_button")
        driver.settle()
        assertTrue(driver.current is DeleteAccountActivity)

        driver.tap("deletion_reason") // the list of reasons opens
        driver.tap("Privacy concerns")
        driver.tap("Delete my account")
        driver.settle()

        // account() returning null means the account is gone on the server, not just that the app
        // signed out.
        assertNull(user.account())
        assertTrue(driver.current is AuthLandingActivity)
        assertTrue(driver.visibleTexts().contains("Your account has been deleted."))
        // first throws when no such event was recorded, so a missing event fails the test here.
        val event = user.state().getAsJsonArray("events").map { it.asJsonObject }.first { it.get("name").asString == "account_deleted" }
        assertTrue(event.get("remark").asString == "Privacy concerns")
    }
}
