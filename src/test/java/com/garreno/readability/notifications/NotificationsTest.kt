/*
 * Uses DashUser to set up a parent whose reader Mia has read a book to its end, signs in through
 * the login screen and opens the bell's list. One test follows a notification back to Home and
 * checks the link value stored in PrefsConfig. The other test expires the server's tokens after
 * sign-in, so the list request fails and the error dialog's OK leads to the landing screen.
 */
package com.garreno.readability.notifications

import com.garreno.readability.home.HomeActivity
import com.garreno.readability.login.AuthLandingActivity
import com.garreno.readability.login.settleOn
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.parentmode.DashUser
import com.garreno.readability.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bell lists the account's notifications, and a parent-mode link goes back to the dashboard. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    @Test fun finishedBookNotificationLinksToParentMode() {
        val user = DashUser()
        val mia = user.addReader("Mia")
        // This is one 300-second session that marks the book as done, which the expected "finished
        // a book" text depends on.
        user.read(mia, seconds = 300)
        val driver = user.signIn()

        driver.tap("notification_button")
        driver.settle()
        // The message carries the current screen's class and its texts, so a failure shows where
        // the app actually is.
        assertTrue(driver.current.javaClass.name + driver.visibleTexts(), driver.current is NotificationsActivity)
        val texts = driver.visibleTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Mia finished a book", "Mia is ready to read")))

        driver.tap("Mia finished a book")
        driver.settle()
        assertTrue(driver.current is HomeActivity)
        // The tap leaves parent_mode stored under showLinkScreen.
        assertEquals("parent_mode", PrefsConfig.getString("showLinkScreen"))
    }

    /** An expired token on the bell's list shows the error dialog, whose OK signs out to the landing screen. */
    @Test fun expiredTokenShowsDialogThenSignsOut() {
        val user = DashUser()
        user.addReader("Mia")
        val driver = user.signIn()
        // The tokens are expired only after sign-in, so the login and the dashboard load succeed
        // and only the bell's request gets the 401.
        StubServer.expireTokens()
        driver.tap("notification_button")
        driver.settle()
        assertTrue(driver.visibleTexts().toString(), "Authorization error." in driver.visibleTexts())
        driver.tap("OK")
        driver.settleOn(AuthLandingActivity::class)
    }
}
