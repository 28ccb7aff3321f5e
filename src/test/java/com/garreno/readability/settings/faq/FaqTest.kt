/*
 * Opens the FAQ from settings and waits for the server's article titles to appear. It checks that
 * one answer is hidden, then taps that answer's title and checks the answer shows.
 */
package com.garreno.readability.settings.faq

import com.garreno.readability.parentmode.DashUser
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The FAQ lists the help centre's articles and opens an answer on tap. */
@RunWith(RobolectricTestRunner::class)
class FaqTest {

    @Test fun articleAnswerOpensOnTap() {
        val user = DashUser()
        user.addReader("Mia")
        val driver = user.signIn()
        driver.tap("edit_reader")
        driver.settle()
        driver.tap("faq_button")
        driver.settle()
        assertTrue(driver.current is FaqActivity)
        // Waits for the list to load from the server; if the title never comes, the assertion
        // after it prints every visible text.
        user.awaitServer { driver.visibleTexts().contains("How are stars earned?") }
        assertTrue(driver.visibleTexts().toString(), driver.visibleTexts().contains("How are stars earned?"))
        val answer = "Stars are earned by reading books and answering the questions about them. Badges come as the reader goes on."
        // Answers are compared trimmed, so whitespace around the shown text does not matter.
        assertFalse(driver.visibleTexts().any { it.trim() == answer })

        driver.tap("How are stars earned?")
        driver.settle()
        assertTrue(driver.visibleTexts().any { it.trim() == answer })
    }
}
