/*
 * Runs the vocabulary flow end to end on ReadingFixture. Two words long-pressed on a reading page
 * are added to the reader's words. VocabularyActivity then lists them, re-sorts them, filters them
 * by search, and removes one by swipe. Each step is checked against either the texts on screen or
 * the vocabulary held in the fixture's state.
 */
package com.garreno.readability.vocabulary

import android.content.Intent
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.reading.ReadingFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VocabularyTest {

    @Test
    fun wordsHeldWhileReadingAreListedSortedSearchedAndASwipeDeletesOneOnTheServer() {
        val f = ReadingFixture(speakingMode = 0)
        val d = f.startReading(101)
        // A long press on a word of the page shows it; plus adds it to the reader's words as the dialog closes.
        for (w in listOf("tail", "kite")) {
            assertTrue(d.touchWord(w, hold = true))
            d.settle()
            d.tap("add_word_button")
            d.back()
            d.settle()
        }
        val vocabulary = { f.state().getAsJsonObject("vocabulary").toString() }
        // The additions reach the stored state only after the dialogs close, so the test waits
        // until both words are present before opening the list.
        d.until { vocabulary().contains("\"kite\"") && vocabulary().contains("\"tail\"") }
        d.start(Intent(RuntimeEnvironment.getApplication(), VocabularyActivity::class.java).putExtra("reader", f.reader))
        val words = { d.visibleTexts().filter { it in listOf("kite", "tail") } }
        // The list first shows the words in ascending order, kite before tail.
        assertEquals(listOf("kite", "tail"), words())

        d.tap("sort_descending"); d.settle()
        assertEquals(listOf("tail", "kite"), words())

        // "ta" matches tail only, so the filtered list keeps one row.
        d.type("search_edit_text", "ta"); d.settle()
        assertEquals(listOf("tail"), words())

        val list = d.current.findViewById<RecyclerView>(R.id.words_list)
        (d.current as VocabularyActivity).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT, 0)
        d.settle()
        // The word must leave the stored vocabulary, not just the list on screen, while the other
        // word stays.
        assertEquals(false, vocabulary().contains("\"tail\""))
        assertEquals(true, vocabulary().contains("\"kite\""))
    }
}
