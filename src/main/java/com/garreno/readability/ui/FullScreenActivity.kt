package com.garreno.readability.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity

abstract class FullScreenActivity : AppCompatActivity() {
    override fun onResume() {
        // Hide both the navigation bar and the status bar.
        super.onResume()
        // Reapplied on every resume because the system can clear these flags while the activity is
        // in the background.
        hideSystemUI()
    }

    private fun hideSystemUI() {
        // With sticky immersive mode, a swipe shows the bars briefly and they hide again without
        // resetting the flags.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Keep the layout stable while the system bars come and go
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide navigation bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // Hide status bar as well
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
