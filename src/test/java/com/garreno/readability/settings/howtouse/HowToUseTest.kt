/*
 * Opens the how-to screen from settings and taps the parent-dashboard row. It checks that the
 * video screen opened with that row's tutorial address in its videoTutorialUrl extra.
 */
package com.garreno.readability.settings.howtouse

import com.garreno.readability.parentmode.DashUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each how-to row plays its own tutorial video. */
@RunWith(RobolectricTestRunner::class)
class HowToUseTest {

    @Test fun rowOpensItsVideo() {
        val user = DashUser()
        user.addReader("Mia")
        val driver = user.signIn()
        driver.tap("edit_reader")
        driver.settle()
        driver.tap("how_to_use_button")
        driver.settle()
        assertTrue(driver.current is HowToUseActivity)

        driver.tap("htu_parent_dashboard")
        driver.settle()
        assertTrue(driver.current is VideoViewActivity)
        // The row's address reaches the video screen only through this intent extra, so this
        // checks the mapping from row to video.
        assertEquals("https://app.media-host.example/rsc/videos/how-to-parent-dashboad.mp4",
            driver.current.intent.getStringExtra("videoTutorialUrl"))
    }
}
