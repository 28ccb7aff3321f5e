package com.garreno.readability.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.CustomTopBar

/**
 * Opened from the settings' about row: what the app is.
 */
class AboutUsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        val topBar = findViewById<CustomTopBar>(R.id.top_bar)
        topBar.setTitle(getString(R.string.about_us_title))
        topBar.setListener(object : CustomTopBar.TopBarListener {
            override fun onSettingsClick() {}
            override fun onBackClick() {
                finish()
            }
        })
    }
}
