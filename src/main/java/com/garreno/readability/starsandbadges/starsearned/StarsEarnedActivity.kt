/*
 * Shows a child's earned stars. onCreate obtains the StarsEarnedViewModel and starts loading for
 * the kid id stored in preferences. It then sets the Compose content, which renders from that view
 * model.
 */
package com.garreno.readability.starsandbadges.starsearned

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.starsandbadges.ui.theme.ReadabilityandroidTheme

class StarsEarnedActivity : ComponentActivity() {

    lateinit var viewModel: StarsEarnedViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(StarsEarnedViewModel::class.java)

        // An id of 0 makes getEarnedStars skip the request.
        val selectedKidId = PrefsConfig.getLong("SelectedKidId")
        viewModel.getEarnedStars(selectedKidId)

        setContent {
            ReadabilityandroidTheme {
                StarsContentView(this@StarsEarnedActivity, viewModel)
            }
        }
    }
}
