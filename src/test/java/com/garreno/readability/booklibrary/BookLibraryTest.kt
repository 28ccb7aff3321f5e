/*
 * Starts the library screen for the fixture's reader and checks that it lists three books with one
 * item decoration. It then checks that tapping the first row opens BookActivity for book 101.
 */
package com.garreno.readability.booklibrary

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.bookhome.BookActivity
import com.garreno.readability.comprehension.CompFixture
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BookLibraryTest {

    @Test
    fun libraryShowsTheReadersBooksAndOpensTheTappedOne() {
        val f = CompFixture()
        val d = f.driver
        d.start(Intent(RuntimeEnvironment.getApplication(), BookLibraryActivity::class.java).putExtra("reader", f.reader))

        val list = d.current.findViewById<RecyclerView>(R.id.books_list)
        // The count comes from the books the stub server returns for this reader, not from
        // anything the fixture adds.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals(1, list.itemDecorationCount)
        // Position 0 must hold book 101, as the book_id assertion below checks.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        d.settle()
        assertEquals(BookActivity::class.java, d.current.javaClass)
        // The default of 0 makes a missing extra fail instead of passing by chance.
        assertEquals(101L, d.current.intent.getLongExtra("book_id", 0))
    }
}
