/*
 * Signs in a parent with one reader, opens that reader's settings from the dashboard overlay,
 * ticks story time and leaves with back, then waits for the server's copy of the reader to show
 * speakingmode 2.
 */
package com.garreno.readability.settings

import com.garreno.readability.parentmode.DashUser
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A reader's reading settings, opened from the dashboard overlay, are saved on back. */
@RunWith(RobolectricTestRunner::class)
class ParentReadingSettingsTest {

    @Test fun storyTimeModeReachesTheServer() {
        val user = DashUser()
        val mia = user.addReader("Mia")
        val driver = user.signIn()

        driver.tap("edit_child2")
        driver.wait(1.0)
        driver.tap("overlay_settings_btn")
        driver.settle()
        assertTrue(driver.current is ParentReadingSettingsActivity)

        driver.tap("story_time_checkbox")
        driver.back()
        driver.settle()
        // awaitServer retries the check, so the save may reach the server after back has returned.
        assertTrue(user.awaitServer { user.reader(mia).get("speakingmode").asInt == 2 })
    }
}
