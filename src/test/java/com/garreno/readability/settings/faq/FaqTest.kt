package com.garreno.readability.settings.faq

import com.garreno.readability.parentmode.DashUser
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J27: the FAQ lists the help centre's articles and opens an answer on tap. */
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
        assertTrue(driver.visibleTexts().toString(), driver.visibleTexts().contains("How are stars earned?"))
        val answer = "Stars are earned by reading books and answering the questions about them. Badges come as the reader goes on."
        assertFalse(driver.visibleTexts().contains(answer))

        driver.tap("How are stars earned?")
        driver.settle()
        assertTrue(driver.visibleTexts().contains(answer))
    }
}
