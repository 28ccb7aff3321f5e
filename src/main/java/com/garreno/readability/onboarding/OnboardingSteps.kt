/*
 * Lists the onboarding pages in display order, each with a title, a description string resource
 * and a media resource. The pager, its page count and the fragment's media choice by index all
 * depend on this order.
 */
package com.garreno.readability.onboarding

import android.text.SpannableString
import com.garreno.readability.R

enum class OnboardingSteps(
    private val titleText: String,
    val description: Int,
    val animationRes: Int
) {
    LETS_START("Welcome to Readability!", R.string.lets_get_started_text, R.raw.splash_transparent),
    INTERACTIVE_READING("Interactive Reading", R.string.interactive_reading_text, R.drawable.ic_interactive_reading),
    ENGAGING_CONTENT("Engaging Books", R.string.engaging_content_text, R.drawable.ic_engaging_books),
    COMPREHENSION("Comprehension", R.string.comprehension_onboarding_text, R.drawable.ic_onboarding_comprehension),
    VOCABULARY("Vocabulary", R.string.vocabulary_onboarding_text, R.drawable.ic_vocabulary_onboarding),
    PARENT_DASHBOARD("Parent Dashboard", R.string.onboarding_parent_dashboard_text, R.raw.parent_dashboard_new);

    /**
     * Wraps the plain title in a new SpannableString on each call.
     */
    fun getTitle(): SpannableString {
        return SpannableString(titleText)
    }
}
