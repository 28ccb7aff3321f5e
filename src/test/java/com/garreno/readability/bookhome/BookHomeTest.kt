/*
 * Opens book 101 for a reader with speaking mode 0 and checks that the book home shows the title,
 * "0", "20 min" and Continue. It then checks that Continue leads to ReadingActivity showing the
 * first page's sentences.
 */
package com.garreno.readability.bookhome

import com.garreno.readability.reading.ReadingFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookHomeTest {
    @Test
    fun showsTheBookAndTheMinutesThenContinueOpensThePagesReader() {
        val f = ReadingFixture(speakingMode = 0)
        val d = f.openBook(101)
        d.wait(1.0)
        d.settle()
        val texts = d.visibleTexts()
        // The whole text list is the failure message, so a missing entry shows everything that was
        // actually on screen.
        assertTrue(texts.toString(), texts.containsAll(listOf("The Red Kite", "0", "20 min", "Continue")))

        d.tap("btn_continue")
        d.settle()
        assertEquals("com.garreno.readability.reading.ReadingActivity", f.screen())
        assertTrue(d.visibleTexts().contains("Mia has a red kite. The kite has a long tail."))
    }
}
