/*
 * Shows one onboarding page: a title and description from its OnboardingSteps value, plus media
 * chosen by page index. Step and position are kept in the arguments bundle rather than in fields,
 * so they survive recreation through the no-argument constructor, and the getters read them back
 * on each access. The layout has three media views (video, image and animation), and each branch
 * makes exactly one of them visible.
 */
package com.garreno.readability.onboarding

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.garreno.readability.R
import kotlinx.android.synthetic.main.fragment_onboarding.view.*

class OnboardingFragment(step: OnboardingSteps, position: Int) : Fragment() {

    init {
        arguments = Bundle().apply {
            putSerializable("step", step)
            putInt("position", position)
        }
    }

    // requireArguments throws if arguments are absent, but the init block always sets them.
    private val step get() = requireArguments().getSerializable("step") as OnboardingSteps
    private val position get() = requireArguments().getInt("position")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_onboarding, container, false)
        view.step_description.setText(step.description)
        view.step_title.text = step.getTitle()

        // Runs on every layout pass and shows the shadow once the scroll content is taller than
        // the scroll view; nothing here hides it again.
        view.onboarding_scroll_view.viewTreeObserver.addOnGlobalLayoutListener {
            if (view.onboarding_scroll_view.measuredHeight - view.onboarding_scroll_view.getChildAt(0).height < 0)
                view.scroll_shadow.visibility = android.view.View.VISIBLE
        }

        // Index 5 and above gets a looping video, 1 to 4 get a drawable and 0 gets an animation,
        // which with six steps means PARENT_DASHBOARD, the four middle steps and LETS_START.
        if (position > 4) {
            view.step_video_container.visibility = View.VISIBLE
            view.step_image_animation.visibility = View.GONE
            view.step_image.visibility = View.GONE
            view.step_video_container.setVideoURI(Uri.parse("android.resource://${activity?.packageName}/${step.animationRes}"))
            view.step_video_container.setOnPreparedListener { mp ->
                mp.isLooping = true
                view.step_video_container.start()
            }
        } else if (position > 0) {
            view.step_video_container.visibility = View.GONE
            view.step_image_animation.visibility = View.GONE
            view.step_image.visibility = View.VISIBLE
            view.step_image.setImageResource(step.animationRes)
        } else {
            view.step_video_container.visibility = View.GONE
            view.step_image.visibility = View.GONE
            view.step_image_animation.visibility = View.VISIBLE
            view.step_image_animation.setAnimation(step.animationRes)
            view.step_image_animation.background = ContextCompat.getDrawable(requireContext(), R.color.transparent)
        }
        return view
    }

    // The system uses this no-argument constructor when it recreates the fragment, then restores
    // the arguments that hold its own step and position.
    constructor() : this(OnboardingSteps.values().last(), 2)

}
