package com.garreno.readability.reading

import android.text.Spanned
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.ui.longclick.LongClickableSpan
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordHelpTest {
    @Test
    fun aLongTapShowsTheWordAndPlusAddsItToTheReadersWords() {
        val f = ReadingFixture(speakingMode = 0)
        val d = f.startReading(101)
        val words = d.current.findViewById<TextView>(R.id.clickable_words)
        val kite = (words.text as Spanned).getSpans(0, words.text.length, LongClickableSpan::class.java)[4]
        kite.onLongClick()
        d.wait(0.5)
        d.settle()
        assertTrue(d.visibleTexts().toString(), d.visibleTexts().contains("kite [kahyt]"))

        d.tap("add_word_button")
        d.back()
        d.settle()
        assertTrue(f.state().getAsJsonObject("vocabulary").toString().contains("kite"))
    }
}
