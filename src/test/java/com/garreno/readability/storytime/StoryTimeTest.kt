/*
 * Opens book 101 for a reader in speaking mode 2 and continues into story time. It then polls
 * until the page log arrives, collecting every word that carried the rounded highlight span along
 * the way.
 */
package com.garreno.readability.storytime

import android.text.Annotation
import com.garreno.readability.reading.ReadingFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoryTimeTest {
    @Test
    fun theAppReadsThePageAloudWithTheWordHighlightThenLogsIt() {
        val f = ReadingFixture(speakingMode = 2)
        val d = f.openBook(101)
        d.tap("btn_continue")
        d.settle()
        assertEquals("com.garreno.readability.storytime.StoryTimeActivity", f.screen())

        val highlighted = mutableSetOf<String>()
        // At most 120 rounds of 250 ms, about 30 seconds, ending as soon as any log is written.
        for (step in 0 until 120) {
            if (f.logs().isNotEmpty()) break
            Thread.sleep(250) // the speech service's own short delays and the word timers run on real time
            d.wait(0.25)
            val text = f.pageText()
            text.getSpans(0, text.length, Annotation::class.java).filter { it.value == "rounded" }
                .forEach { highlighted += text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
        }

        assertTrue(highlighted.toString(), highlighted.containsAll(listOf("Mia", "kite", "tail")))
        val log = f.logs().single()
        // The single log must be for page 1 in mode 2 with 11 words, and the next-page control
        // must then show.
        assertEquals(1, log["page"].asInt)
        assertEquals(2, log["mode"].asInt)
        assertEquals(11, log["words"].asInt)
        assertTrue(d.visibleTexts().contains(">"))
    }
}
