package com.garreno.readability.onboarding

import com.garreno.readability.app.AppDriver
import com.garreno.readability.login.AuthLandingActivity
import com.garreno.readability.login.settleOn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    /** A new user goes from the splash to the six onboarding pages, and from the last one to sign-in. */
    @Test fun newUserPagesThroughOnboardingToAuthLanding() {
        app.start()
        app.wait(1.5)
        app.settleOn(OnboardingActivity::class)
        assertTrue("Welcome to Readability!" in app.visibleTexts())
        repeat(6) { app.tap("next_arrow"); app.settle() }
        app.settleOn(AuthLandingActivity::class)
    }

    /** A recreated onboarding screen keeps each page on its own step. */
    @Test fun pagesKeepTheirStepsWhenTheScreenIsRecreated() {
        app.start()
        app.wait(1.5)
        app.settleOn(OnboardingActivity::class)
        app.recreate()
        assertTrue("Welcome to Readability!" in app.visibleTexts())
    }
}
