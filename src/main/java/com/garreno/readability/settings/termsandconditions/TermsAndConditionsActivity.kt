/*
 * Screen that shows the terms and conditions under a titled top bar, with a back button that hands
 * off to normal back navigation. Tapping the confirmation container fades it out, and it then
 * stays hidden for this activity instance.
 */
package com.garreno.readability.settings.termsandconditions

import android.os.Bundle
import android.transition.Fade
import android.transition.TransitionManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.garreno.readability.R
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.CustomTopBar

class TermsAndConditionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_conditions)
        // Runs on every onCreate, so a recreated activity, for example after rotation, logs the
        // event again.
        TrackingHelper.trackEvent("parent_mode_menu_tnc")
        findViewById<ImageView>(R.id.back_button).setOnClickListener {
            onBackPressed()
        }

        findViewById<CustomTopBar>(R.id.terms_and_conditions_toolbar).setTitle(getString(R.string.terms_and_condition))
        findViewById<LinearLayout>(R.id.terms_confirm_container).setOnClickListener {
            toggle()
        }
    }

    private fun toggle() {
        val transition = Fade()
        transition.duration = 1000
        transition.addTarget(findViewById<LinearLayout>(R.id.terms_confirm_container))
        // beginDelayedTransition must run before the visibility change so the Fade animates it
        // over 1000 ms; only the confirmation container is a target.
        TransitionManager.beginDelayedTransition(
            findViewById<RelativeLayout>(R.id.container), transition
        )
        findViewById<LinearLayout>(R.id.terms_confirm_container).visibility = View.GONE
    }
}
