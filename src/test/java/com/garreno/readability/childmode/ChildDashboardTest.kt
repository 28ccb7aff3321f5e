/*
 * Creates a parent with one reader, Mia, who has read for 240 seconds, and signs in. It switches
 * to reader mode and taps start reading, then checks that BookActivity received book 101 and its
 * title as intent extras.
 */
package com.garreno.readability.childmode

import com.garreno.readability.bookhome.BookActivity
import com.garreno.readability.parentmode.DashUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The child dashboard lists the reader's books of the day and starts reading the chosen one. */
@RunWith(RobolectricTestRunner::class)
class ChildDashboardTest {

    @Test fun todaysBookOpensFromStartReading() {
        val user = DashUser()
        val mia = user.addReader("Mia")
        user.read(mia, seconds = 240)
        val driver = user.signIn()

        driver.tap("reader_mode")
        driver.settle()
        driver.tap("start_reading")
        driver.settle()

        assertEquals(BookActivity::class.java, driver.current.javaClass)
        // Both the id and the name travel as extras, so each one is asserted separately.
        assertEquals(101L, driver.current.intent.getLongExtra("book_id", 0))
        assertEquals("The Red Kite", driver.current.intent.getStringExtra("book_name"))
    }
}
