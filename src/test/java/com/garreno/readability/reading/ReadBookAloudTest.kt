/*
 * Reads a five-page book aloud through ReadingFixture, saying words to the driver and reading the
 * highlighted word from the page's spans. After each page the server's logs for the reader are
 * counted. The run ends on the congrats screen with the questions flag set and a books-read star
 * on the server. A second test checks that words already heard are not matched again by the
 * recognizer's final result.
 */
package com.garreno.readability.reading

import android.text.Annotation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadBookAloudTest {
    /**
     * Each page's text; the test says it with . and ! removed, because spoken words carry no
     * punctuation.
     */
    private val pages = listOf(
        "Mia has a red kite. The kite has a long tail.",
        "Mia runs up the hill. The wind is strong today.",
        "The kite goes up and up. It is as high as a bird.",
        "Then the string slips from her hand. The kite flies away!",
        "A tall tree catches the kite. Dad helps Mia get it down. Mia holds the string tight now."
    )

    @Test
    fun childReadsTheBookAloudPageByPageToTheRewards() {
        val f = ReadingFixture(speakingMode = 0, comprehension = true)
        val d = f.openBook(101)
        d.tap("btn_continue")
        d.settle()
        d.wait(8.0) // the start prompt is spoken, then the microphone opens

        // A word said wrong stays current; said right, the highlight moves on.
        d.say("Mia has a blue")
        d.settle()
        assertEquals("red", highlighted(f))
        pages.forEachIndexed { i, text ->
            d.say(if (i == 0) "red kite the kite has a long tail" else text.replace(Regex("[.!]"), ""))
            d.wait(1.0)
            d.settle()
            // One log per finished page: after page i + 1 the server holds i + 1 logs, so each log
            // is posted before the arrow is tapped.
            assertEquals(i + 1, f.logs().size)
            d.tap("next_arrow")
            d.settle()
            d.wait(1.0)
        }

        val logs = f.logs()
        assertEquals((1..5).toList(), logs.map { it["page"].asInt })
        // The wrong try is kept in readText as the expected word, the heard word and matchfound
        // false.
        assertTrue(logs[0]["readText"].asString.contains("""{"wtf":"red","userinput":"blue","matchfound":false}"""))
        assertTrue(logs[4]["readText"].asString.contains("""{"wtf":"tight","userinput":"tight","matchfound":true}"""))
        assertEquals("com.garreno.readability.reading.congrats.CongratsActivity", f.screen())
        // The reader answers questions: after the rewards, congrats goes on to them.
        assertTrue(d.current.intent.getBooleanExtra("should_get_questions", false))
        assertTrue(f.state().getAsJsonArray("stars").any { it.asJsonObject["type"].asString == "books-read" })
    }

    @Test
    fun theFinalResultDoesNotMatchTheHeardWordsAgainstTheNextOnes() {
        val f = ReadingFixture(speakingMode = 0)
        val d = f.startReading(101)
        // The words are matched as they are heard; the final result, after the end of speech, must not match them
        // again against the next words ("kite" of "The kite has").
        d.say("Mia has a red kite the")
        // Sixteen seconds gives the final result time to arrive; matching it again would move the
        // highlight past "kite".
        d.wait(16.0)
        assertEquals("kite", highlighted(f))
    }

    /** The word under the reading highlight. */
    private fun highlighted(f: ReadingFixture): String {
        val text = f.pageText()
        // The highlight is an Annotation span whose value is "rounded"; single fails unless
        // exactly one such span exists.
        val mark = text.getSpans(0, text.length, Annotation::class.java).single { it.value == "rounded" }
        return text.substring(text.getSpanStart(mark), text.getSpanEnd(mark))
    }
}
