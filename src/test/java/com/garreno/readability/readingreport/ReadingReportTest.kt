/*
 * Logs two finished books for a reader through DashUser, opens the reading report from home, and
 * reads the titles out of the list. titles creates and binds every row itself rather than reading
 * laid-out views, so rows off screen count too. Tapping sort descending must then give the same
 * titles reversed.
 */
package com.garreno.readability.readingreport

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.parentmode.DashUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reading report lists the books the reader finished, in the order each sort button names. */
@RunWith(RobolectricTestRunner::class)
class ReadingReportTest {

    /** The title each row of the list shows, bound as the list binds it. */
    private fun titles(list: RecyclerView) = list.adapter!!.let { adapter ->
        @Suppress("UNCHECKED_CAST") val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        (0 until a.itemCount).map { i ->
            a.createViewHolder(list, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }
                .itemView.findViewById<TextView>(R.id.book_title)?.text?.toString()
        }
    }

    /**
     * Books 103 and 101 are logged in that order, yet the list shows The Red Kite before The
     * Sleepy Garden, so the order comes from the titles and not from the logging order.
     */
    @Test fun finishedBooksListedAtoZThenZtoA() {
        val user = DashUser()
        val mia = user.addReader("Mia")
        user.read(mia, seconds = 300, bid = 103, pages = 4)
        user.read(mia, seconds = 300, bid = 101)
        val driver = user.signIn()

        driver.tap("reading_report_container")
        driver.settle()
        val list = driver.current.findViewById<RecyclerView>(R.id.read_books_list)
        val first = titles(list)
        assertEquals(listOf("The Red Kite", "The Sleepy Garden"), first)

        driver.tap("sort_descending")
        driver.settle()
        // Reversing the first order checks the descending sort against the same titles without
        // restating them.
        assertEquals(first.reversed(), titles(list))
    }
}
