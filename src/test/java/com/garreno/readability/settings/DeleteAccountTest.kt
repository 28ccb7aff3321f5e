package com.garreno.readability.settings

import android.widget.AutoCompleteTextView
import com.garreno.readability.R
import com.garreno.readability.login.AuthLandingActivity
import com.garreno.readability.parentmode.DashUser
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J26: deleting the account from data management removes it on the server and signs out. */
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

        val reason = driver.current.findViewById<AutoCompleteTextView>(R.id.deletion_reason)
        reason.onItemClickListener.onItemClick(null, reason, 2, 2)
        driver.tap("delete_account_btn")
        driver.settle()

        assertNull(user.account())
        assertTrue(driver.current is AuthLandingActivity)
        assertTrue(driver.current.intent.getBooleanExtra("fromDelete", false))
        val event = user.state().getAsJsonArray("events").map { it.asJsonObject }.first { it.get("name").asString == "account_deleted" }
        assertTrue(event.get("remark").asString == "Privacy concerns")
    }
}
