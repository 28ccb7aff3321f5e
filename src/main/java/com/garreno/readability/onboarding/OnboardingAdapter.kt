/*
 * Gives the onboarding pager one OnboardingFragment per OnboardingSteps value, in declaration
 * order, and passes each fragment its index so it can choose its media.
 */
package com.garreno.readability.onboarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class OnboardingAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private val steps = OnboardingSteps.values()

    override fun getItem(position: Int): Fragment {
        return OnboardingFragment(steps[position], position)
    }

    override fun getCount(): Int {
        return steps.size
    }
}
