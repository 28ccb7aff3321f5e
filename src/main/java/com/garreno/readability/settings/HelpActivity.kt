package com.garreno.readability.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.CustomTopBar

/**
 * Opened from the header's help button: a short explanation of the home screen.
 */
class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        val topBar = findViewById<CustomTopBar>(R.id.top_bar)
        topBar.setTitle(getString(R.string.help_title))
        topBar.setListener(object : CustomTopBar.TopBarListener {
            override fun onSettingsClick() {}
            override fun onBackClick() {
                finish()
            }
        })
    }
}
