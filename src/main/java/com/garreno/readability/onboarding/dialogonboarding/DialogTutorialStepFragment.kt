/*
 * Renders one onboarding page and darkens the description only on reading-flow pages, leaving
 * dashboard pages with the layout's own text colour on the dialog's dark background. Because every
 * getter reads the arguments, a page rebuilt through the no-argument constructor still shows its
 * own step.
 */
package com.garreno.readability.onboarding.dialogonboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.garreno.readability.R

/**
 * Shows one step's icon and description, both passed in through the constructor and kept in the
 * arguments.
 */
class DialogTutorialStepFragment(
    imageResId: Int,
    description: String,
    isParentDashboard: Boolean
) : Fragment() {

    // The system recreates the page with this constructor, then restores the arguments below.
    constructor() : this(0, "", false)

    /**
     * Runs for both constructors, so a bundle exists before any getter runs.
     */
    init {
        arguments = Bundle().apply {
            putInt("imageResId", imageResId)
            putString("description", description)
            putBoolean("isParentDashboard", isParentDashboard)
        }
    }

    private val imageResId get() = requireArguments().getInt("imageResId")
    private val description get() = requireArguments().getString("description")
    private val isParentDashboard get() = requireArguments().getBoolean("isParentDashboard")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the pager
        // itself.
        return inflater.inflate(R.layout.fragment_dialog_tutorial_step, container, false).apply {
            findViewById<ImageView>(R.id.step_image).setImageResource(imageResId)
            findViewById<TextView>(R.id.step_description).text = description
            if (!isParentDashboard)
                findViewById<TextView>(R.id.step_description).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.novel_black
                    )
                )
        }
    }
}
