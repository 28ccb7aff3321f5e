/*
 * Shows onboarding steps in a swipeable dialog, taking them from the parent dashboard enum or the
 * reading flow enum according to a flag kept in the arguments. The step list feeds a pager
 * adapter, and the tab dots and the pager update each other. Selecting a page records it in
 * currentStep and hides skip on the last page. The next arrow advances one page, or on the last
 * page closes the dialog as skip does and calls the listener set through setDismissListener.
 */
package com.garreno.readability.onboarding.dialogonboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager

import com.garreno.readability.R
import com.garreno.readability.ui.customviews.EnhancedWrapContentViewPager
import com.google.android.material.tabs.TabLayout

class BaseOnboardingDialog(isParentDashboard: Boolean,isReadToMe: Boolean = false) : DialogFragment() {

    // The system recreates the dialog with this constructor, then restores the arguments below.
    constructor() : this(false)

    /**
     * Both flags go into the arguments here because the system restores arguments, not constructor
     * parameters; the getters and the steps list read them back from there.
     */
    init {
        arguments = Bundle().apply {
            putBoolean("isParentDashboard", isParentDashboard)
            putBoolean("isReadToMe", isReadToMe)
        }
    }

    private val isParentDashboard get() = requireArguments().getBoolean("isParentDashboard")

    /**
     * This is not saved with the arguments, so after recreation it stays null until
     * setDismissListener is called again, and until then skip and the last arrow notify no one.
     */
    private var listener: Listener? = null
    /**
     * Written by onPageSelected and by the next arrow; the arrow compares it with steps.lastIndex
     * to choose between advancing and dismissing.
     */
    var currentStep = 0
    /**
     * Typed Any so one list can hold either enum; pages follow the enum's declaration order.
     */
    val steps: ArrayList<Any> by lazy {
        (if (isParentDashboard)
            ParentDashboardSteps.values()
        else ReadingFlowSteps.values()).toCollection(arrayListOf<Any>()).apply {
            // MICROPHONE exists only in ReadingFlowSteps, so for the dashboard list the remove
            // finds nothing. Doing it before the adapter is built keeps count and lastIndex
            // aligned: 7 reading steps become 6, and lastIndex becomes 5.
            if (requireArguments().getBoolean("isReadToMe"))
                remove(ReadingFlowSteps.MICROPHONE)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_onboarding_base, container)
        view.findViewById<EnhancedWrapContentViewPager>(R.id.dialog_steps_view_pager).swipeEnabled =
            true
        initDialog(view)
        return view
    }

    private fun initDialog(view: View) {
        // Dashboard dialogs are dark with white heading text and reading-flow dialogs are the
        // reverse; the step pages darken their description only for the reading flow, to match.
        view.findViewById<RelativeLayout>(R.id.container).background =
            ContextCompat.getDrawable(
                requireContext(),
                if (isParentDashboard) R.color.novel_black else R.color.white
            )

        view.findViewById<TextView>(R.id.get_started_text).setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isParentDashboard) R.color.white else R.color.novel_black
            )
        )

        view.findViewById<EnhancedWrapContentViewPager>(R.id.dialog_steps_view_pager).adapter =
            DialogTutorialAdapter(childFragmentManager, steps, isParentDashboard)

        // Makes one dot per adapter page, e.g. 6 dots in the read-to-me reading flow.
        view.findViewById<TabLayout>(R.id.tabDots).setTabsFromPagerAdapter(
            view.findViewById<EnhancedWrapContentViewPager>(R.id.dialog_steps_view_pager).adapter
        )

        view.findViewById<TabLayout>(R.id.tabDots).setOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                view.findViewById<EnhancedWrapContentViewPager>(R.id.dialog_steps_view_pager).setCurrentItem(
                    tab.position,
                    true
                )
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit

            // Doing nothing here ends the round trip in which onPageSelected selects the tab that
            // just moved the pager.
            override fun onTabReselected(tab: TabLayout.Tab) = Unit

        })

        view.findViewById<EnhancedWrapContentViewPager>(R.id.dialog_steps_view_pager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    view.findViewById<TabLayout>(R.id.tabDots).getTabAt(position)?.select()
                    currentStep = position
                    // On the last page the arrow itself closes the dialog, so skip is hidden;
                    // INVISIBLE keeps its space so nothing shifts.
                    requireView().findViewById<TextView>(R.id.skip).visibility =
                        if (position == steps.lastIndex)
                            View.INVISIBLE
                        else View.VISIBLE
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    //No implementation
                }

                override fun onPageScrollStateChanged(state: Int) = Unit

            })

        view.findViewById<TextView>(R.id.skip).setOnClickListener {
            dismiss()
            listener?.onDismiss()
        }

        view.findViewById<ImageView>(R.id.next_arrow).setOnClickListener {
            // With 7 steps lastIndex is 6: a tap on page 6 dismisses, and a tap on page 5 moves to
            // 6.
            if (currentStep == steps.lastIndex) {
                dismiss()
                listener?.onDismiss()
                return@setOnClickListener
            }
            requireView().findViewById<EnhancedWrapContentViewPager>(R.id.dialog_steps_view_pager)
                .setCurrentItem(++currentStep, true)

        }

        view.findViewById<TabLayout>(R.id.tabDots).getTabAt(0)?.select()
    }

    fun setDismissListener(listener: Listener) {
        this.listener = listener
    }

    interface Listener {
        fun onDismiss()
    }
}
