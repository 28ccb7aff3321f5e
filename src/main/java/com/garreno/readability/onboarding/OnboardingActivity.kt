/*
 * Runs the onboarding pager: a ViewPager fed by OnboardingAdapter with one page per
 * OnboardingSteps value, dot indicators from the TabLayout, and skip and next controls that lead
 * to AuthLandingActivity. currentStep follows the selected page through the page-change listener
 * and is also advanced by the next arrow, so both paths keep it equal to the pager's page. The
 * referrer and the optional creditCardUrl extras from the launching intent are passed on to the
 * login screen.
 */
package com.garreno.readability.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.garreno.readability.R
import com.garreno.readability.general.GeneralActivity
import com.garreno.readability.login.AuthLandingActivity
import com.google.android.material.tabs.TabLayout

class OnboardingActivity : GeneralActivity() {
    /**
     * Overwritten in onCreate by the intent extra, which may be null.
     */
    private var referrer: String? = ""
    private var currentStep: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        referrer = intent.getStringExtra("referrer")
        val onboardingSteps = OnboardingSteps.values()
        val creditCardUrl = intent.getStringExtra("creditCardUrl")

        findViewById<ViewPager>(R.id.onboarding_view_pager).adapter = OnboardingAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.onboarding_view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                currentStep = position
                // Skip is hidden on the last page, where the next arrow itself leads to login.
                findViewById<TextView>(R.id.skip).visibility =
                    if (position == onboardingSteps.lastIndex) View.GONE else View.VISIBLE
            }
        })
        findViewById<TextView>(R.id.skip).setOnClickListener { goToLogin(creditCardUrl) }
        findViewById<ImageView>(R.id.next_arrow).setOnClickListener {
            if (currentStep == onboardingSteps.lastIndex) goToLogin(creditCardUrl)
            else findViewById<ViewPager>(R.id.onboarding_view_pager).setCurrentItem(++currentStep, true)
        }
        findViewById<TabLayout>(R.id.tabDots).setupWithViewPager(findViewById<ViewPager>(R.id.onboarding_view_pager), true)
    }

    private fun goToLogin(creditCardUrl: String?) {
        val intent = Intent(this, AuthLandingActivity::class.java)
        intent.putExtra("referrer", referrer)
        if (creditCardUrl != null) intent.putExtra("creditCardUrl", creditCardUrl)
        navigateTo(intent)
    }

}
