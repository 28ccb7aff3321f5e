/*
 * Drives the parent home screen through DashUser and the driver that signIn returns. Readers and
 * reading sessions are recorded for the account first, and sign-in then lands on HomeActivity,
 * whose summary values and day-bar list are read back. Every reader and read is set up before
 * signIn, so the assertions read only what the opened screen shows. The second test switches the
 * interval from the week to today and checks that the figures still belong to the reader on show.
 */
package com.garreno.readability.parentmode

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parent dashboard shows the period figures computed from the reader's own reading. */
@RunWith(RobolectricTestRunner::class)
class ParentDashboardTest {

    @Test fun weekFiguresComeFromTheReadersLogs() {
        val user = DashUser()
        val mia = user.addReader("Mia")
        user.read(mia, seconds = 300)
        // Only seconds is given for the first session, so its accuracy and rate are whatever
        // DashUser.read fills in, and the expected figures below depend on those values.
        user.read(mia, seconds = 170, words = 50, skipped = 0, wcpm = 80)
        val driver = user.signIn()

        val home = driver.current
        // The message carries the class name and the visible texts, so a failure shows which
        // screen sign-in ended on.
        assertTrue(home.javaClass.name + driver.visibleTexts(), home is HomeActivity)
        assertEquals("This Week", home.findViewById<TextView>(R.id.spinner_selection).text.toString())
        // 300 s + 170 s -> 8 minutes; accuracy (90 + 100) / 2; words a minute (60 + 80) / 2.
        assertEquals("8 min", home.findViewById<TextView>(R.id.stat_duration_value).text.toString())
        // 470 s is 7.83 minutes and is shown above as 8, so the minutes are not truncated;
        // accuracy and rate are plain means of the two sessions.
        assertEquals("95%", home.findViewById<TextView>(R.id.stat_accuracy_value).text.toString())
        assertEquals("70 wpm", home.findViewById<TextView>(R.id.stat_wpm_value).text.toString())
        // Every day of the week has its own bar, labelled with the day's name; the week starts on Sunday.
        val bars = home.findViewById<RecyclerView>(R.id.days_statistics_list)
        // The adapter holds seven items although only two sessions were logged, so days without
        // reading still get a bar.
        assertEquals(7, bars.adapter!!.itemCount)
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // relies on the list being laid out once home is current.
        val label = bars.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.day_name)
        assertEquals("Sun", label.text.toString())
    }

    @Test fun intervalChangeKeepsTheReaderShownSelected() {
        val user = DashUser()
        user.addReader("Ann")
        val mia = user.addReader("Mia")
        // Only the second reader reads: 600 s is 10 min, so a duration of 10 min shows that the
        // dashboard is on that reader and not the first.
        user.read(mia, seconds = 600)
        val driver = user.signIn()

        // Two readers: the second sits in the selected middle slot, and "Today" reloads its figures.
        val home = driver.current
        assertEquals("10 min", home.findViewById<TextView>(R.id.stat_duration_value).text.toString())
        driver.tap("This Week") // the interval list opens
        driver.tap("Today")
        // settle lets the reload started by the interval change finish before the views are read
        // again.
        driver.settle()
        assertEquals("Today", home.findViewById<TextView>(R.id.spinner_selection).text.toString())
        // Today's total equals the week's here, so the same 10 min after the change shows the
        // reload kept the same reader.
        assertEquals("10 min", home.findViewById<TextView>(R.id.stat_duration_value).text.toString())
    }
}
