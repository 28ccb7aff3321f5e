/*
 * Taps and long-presses page words through touchWord, then checks the speech requests StubServer
 * received, the pronunciation shown and the reader's vocabulary.
 */
package com.garreno.readability.reading

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WordHelpTest {
    @Test
    fun aTapSpeaksTheWordALongPressShowsItAndPlusAddsItToTheReadersWords() {
        val f = ReadingFixture(speakingMode = 0)
        val d = f.startReading(101)
        assertTrue(d.touchWord("tail", hold = false))
        d.heard(tapped = true) // the word is fetched and played
        // The message prints the speech list, so a failure shows what was fetched instead.
        assertTrue(f.state().getAsJsonArray("speech").toString(), f.state().getAsJsonArray("speech").any { it.asString == "tail" })

        assertTrue(d.touchWord("kite#2", hold = true))
        d.settle()
        assertTrue(d.visibleTexts().toString(), d.visibleTexts().contains("kite [kahyt]"))

        d.tap("add_word_button")
        // The vocabulary is checked only after back and settle, once the word screen is gone.
        d.back()
        d.settle()
        assertTrue(f.state().getAsJsonObject("vocabulary").toString().contains("kite"))
    }
}
