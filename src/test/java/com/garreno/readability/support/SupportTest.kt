/*
 * Fills and submits the contact form from settings as a signed-in parent. It then reads back every
 * request the support SDK holds and checks the one with the Books subject. That request's
 * requester must be the parent's e-mail, and its only custom field must hold the typed phone
 * number.
 */
package com.garreno.readability.support

import com.garreno.readability.parentmode.DashUser
import com.garreno.readability.settings.SettingsActivity
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zendesk.support.Request
import zendesk.support.Support

/** The contact form sends a support request with the phone number in its custom field. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {

    @Test fun contactFormCreatesARequest() {
        val user = DashUser()
        user.addReader("Mia")
        val driver = user.signIn()
        driver.tap("edit_reader")
        driver.settle()
        driver.tap("contact_button")
        driver.settle()
        assertTrue(driver.current is SupportActivity)

        driver.type("phone_number_edit_text", "5550100")
        driver.type("subject_edit_text", "Books")
        driver.type("message_edit_text", "Please add more books.")
        driver.tap("submit_button")
        driver.settle()

        assertTrue(driver.current is SettingsActivity)
        var sent: List<Request> = emptyList()
        // getAllRequests answers through a callback; errors are ignored, so sent stays empty and
        // single fails the test.
        Support.INSTANCE.provider()!!.requestProvider().getAllRequests(object : ZendeskCallback<List<Request>>() {
            override fun onSuccess(result: List<Request>) { sent = result }
            override fun onError(error: ErrorResponse?) {}
        })
        // Settles so the callback has run before sent is read.
        driver.settle()
        val request = sent.single { it.subject == "Books" }
        assertEquals("parent@example.com", request.requesterEmail)
        assertEquals("5550100", request.customFields.single().value)
    }
}
