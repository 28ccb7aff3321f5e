/*
 * Walks the settings menu as a signed-in parent. The privacy policy screen must show text starting
 * with its title. After going back, the terms screen must hide its confirm container once that
 * container is tapped.
 */
package com.garreno.readability.settings

import android.view.View
import com.garreno.readability.R
import com.garreno.readability.parentmode.DashUser
import com.garreno.readability.settings.privacypolicy.PrivacyPolicyActivity
import com.garreno.readability.settings.termsandconditions.TermsAndConditionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The privacy policy and the terms open from the settings menu. */
@RunWith(RobolectricTestRunner::class)
class PrivacyAndTermsTest {

    @Test fun policyTextShownAndTermsConfirmed() {
        val user = DashUser()
        user.addReader("Mia")
        val driver = user.signIn()
        driver.tap("edit_reader")
        driver.settle()
        driver.tap("privacy_policy_button")
        driver.settle()
        assertTrue(driver.current is PrivacyPolicyActivity)
        assertTrue(driver.visibleTexts().any { it.startsWith("Readability Privacy Policy") })
        // Back returns to the settings menu, so the terms button can be tapped next.
        driver.back()
        driver.settle()

        driver.tap("terms_and_condition_button")
        driver.settle()
        assertTrue(driver.current is TermsAndConditionsActivity)
        driver.tap("terms_confirm_container")
        driver.settle()
        // The container is looked up on the current activity by its resource id, while the tap
        // above found it by name.
        assertEquals(View.GONE, driver.current.findViewById<View>(R.id.terms_confirm_container).visibility)
    }
}
