package com.garreno.readability.vocabulary

import android.content.Intent
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.comprehension.CompFixture
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VocabularyTest {

    @Test
    fun wordListSortsSearchesAndASwipeDeletesTheWordOnTheServer() {
        val f = CompFixture()
        for (w in listOf("kite", "tail", "wind")) f.call("POST", "readability/word/$w/child/${f.reader.chid}/book/101")
        val d = f.driver
        d.start(Intent(RuntimeEnvironment.getApplication(), VocabularyActivity::class.java).putExtra("reader", f.reader))
        val words = { d.visibleTexts().filter { it in listOf("kite", "tail", "wind") } }
        assertEquals(listOf("kite", "tail", "wind"), words())

        d.tap("sort_descending"); d.settle()
        assertEquals(listOf("wind", "tail", "kite"), words())

        d.type("search_edit_text", "ta"); d.settle()
        assertEquals(listOf("tail"), words())

        val list = d.current.findViewById<RecyclerView>(R.id.words_list)
        (d.current as VocabularyActivity).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT, 0)
        d.settle()
        val left = f.state().getAsJsonObject("vocabulary").toString()
        assertEquals(false, left.contains("\"tail\""))
        assertEquals(true, left.contains("\"kite\""))
    }
}
