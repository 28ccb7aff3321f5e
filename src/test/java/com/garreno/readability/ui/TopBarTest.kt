package com.garreno.readability.ui

import android.widget.ImageView
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.settings.HelpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopBarTest {

    @Test
    fun helpScreenShowsItsTitleAndTheTopBarBackButtonClosesIt() {
        val activity = Robolectric.buildActivity(HelpActivity::class.java).setup().get()

        assertEquals("Help", activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        activity.findViewById<ImageView>(R.id.back_button).performClick()

        assertTrue(activity.isFinishing)
    }
}
