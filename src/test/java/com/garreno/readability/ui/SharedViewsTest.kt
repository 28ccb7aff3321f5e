/*
 * Checks two pieces of UI shared across screens. The help screen's top bar shows its title, and
 * its back button finishes the activity. An image dialog reports its closing to its listener
 * exactly once.
 */
package com.garreno.readability.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.settings.HelpActivity
import com.garreno.readability.ui.dialogs.ImageDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SharedViewsTest {

    @Test
    fun helpScreenShowsItsTitleAndTheTopBarBackButtonClosesIt() {
        // setup() takes the activity through create, start and resume, so the top bar's views
        // exist and are attached before they are looked up.
        val activity = Robolectric.buildActivity(HelpActivity::class.java).setup().get()

        assertEquals("Help", activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        activity.findViewById<ImageView>(R.id.back_button).performClick()

        assertTrue(activity.isFinishing)
    }

    @Test
    fun imageDialogTellsItsListenerOnceWhenClosed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var dismissals = 0
        val dialog = ImageDialog(activity, ColorDrawable(), dialogListener = object : ImageDialog.ImageDialogListener {
            override fun onDismiss() {
                dismissals++
            }
        })

        dialog.findViewById<ImageView>(R.id.button_close).performClick()
        // Idling the main looper runs any work that the click posted, so a dismissal delivered
        // through a queued message is counted before the assertion.
        ShadowLooper.idleMainLooper()

        // The count must be exactly 1, not at least 1: a listener fired both by the close click
        // and again by the dialog's own dismissal would give 2.
        assertEquals(1, dismissals)
    }
}
