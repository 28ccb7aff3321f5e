/*
 * Turns the dialog's step list into pages, building a DialogTutorialStepFragment for each position
 * from that step's icon and description.
 */
package com.garreno.readability.onboarding.dialogonboarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class DialogTutorialAdapter(
    fm: FragmentManager,
    private val steps: ArrayList<Any>,
    private val isParentDashboard: Boolean
) :
    FragmentStatePagerAdapter(fm) {

    override fun getCount(): Int = steps.size

    override fun getItem(position: Int): Fragment {
        // The flag must match the enum the list was built from, since each element is cast to that
        // enum; it is also passed on to colour the page.
        return if (isParentDashboard) {
            DialogTutorialStepFragment(
                (steps[position] as ParentDashboardSteps).iconResource,
                (steps[position] as ParentDashboardSteps).description,
                true
            )
        } else {
            DialogTutorialStepFragment(
                (steps[position] as ReadingFlowSteps).iconResource,
                (steps[position] as ReadingFlowSteps).description,
                false
            )
        }
    }

}
