package com.garreno.readability.home

import android.content.Intent
import com.garreno.readability.app.AppDriver
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.login.Accounts
import com.garreno.readability.login.settleOn
import com.garreno.readability.splash.SplashScreenActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = AppDriver()
    private val ctx = RuntimeEnvironment.getApplication()

    @After fun close() = app.close()

    private fun signedInParentWithReader() {
        Accounts.signedInParentWithReader("home${System.nanoTime()}@example.com", "Ivy")
    }

    /** Home reached from the start with readers shows only the child's dashboard; the mode switch flips it. */
    @Test fun childModeShowsOnlyChildDashboard() {
        signedInParentWithReader()
        app.start(Intent(ctx, SplashScreenActivity::class.java))
        app.wait(1.5)
        val home = app.settleOn(HomeActivity::class)
        val fm = home.supportFragmentManager
        assertFalse(fm.findFragmentByTag("child")!!.isHidden)
        assertTrue(fm.findFragmentByTag("parent")!!.isHidden)
        home.onModeChanged(true)
        app.settle()
        assertTrue(fm.findFragmentByTag("child")!!.isHidden)
        assertFalse(fm.findFragmentByTag("parent")!!.isHidden)
    }

    /** A new parent's dashboard opens the tutorial, whose arrow pages through to the end and closes it. */
    @Test fun parentDashboardTutorialPagesThroughAndCloses() {
        signedInParentWithReader()
        app.start(Intent(ctx, HomeActivity::class.java).putExtra("mode", true))
        app.settle()
        assertTrue(PrefsConfig.getBoolean("dashboardCoach" + PrefsConfig.getLong("UserId")))
        assertTrue(app.visibleTexts().any { it.startsWith("Tap here to add a reader") })
        repeat(7) { app.tap("next_arrow"); app.settle() }
        assertFalse(app.visibleTexts().any { it.startsWith("Tap on the settings icon") })
    }

    /** The dashboard tutorial comes back with its own steps when the system recreates home. */
    @Test fun parentDashboardTutorialComesBackWhenHomeIsRecreated() {
        signedInParentWithReader()
        app.start(Intent(ctx, HomeActivity::class.java).putExtra("mode", true))
        app.settle()
        app.recreate()
        assertTrue(app.visibleTexts().any { it.startsWith("Tap here to add a reader") })
    }
}
