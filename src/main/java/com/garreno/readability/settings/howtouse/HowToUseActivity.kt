/*
 * Lists the how-to-use video tutorials and opens the one the user picks. onCreate logs a tracking
 * event, sets the title and back button, and binds each of five rows to a fixed video URL. A tap
 * puts that URL in the "videoTutorialUrl" extra and starts VideoViewActivity, which reads the
 * extra and plays the video.
 */
package com.garreno.readability.settings.howtouse

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.garreno.readability.R
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.CustomTopBar

class HowToUseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_how_to_use)
        TrackingHelper.trackEvent("parent_mode_menu_how_to_use")

        findViewById<CustomTopBar>(R.id.top_bar).setTitle("How to use")
        findViewById<CustomTopBar>(R.id.top_bar).findViewById<ImageView>(R.id.back_button).setOnClickListener {
            onBackPressed()
        }

        // Each row is tied to one fixed URL, so changing which video a row plays means editing the
        // string in its listener.
        findViewById<RelativeLayout>(R.id.htu_add_reader).setOnClickListener {
            showVideoViewFromUrl("https://app.media-host.example/rsc/videos/how-to-add-reader.mp4")
        }

        findViewById<RelativeLayout>(R.id.htu_parent_dashboard).setOnClickListener {
            showVideoViewFromUrl("https://app.media-host.example/rsc/videos/how-to-parent-dashboad.mp4")
        }

        findViewById<RelativeLayout>(R.id.htu_child_dashboard).setOnClickListener {
            showVideoViewFromUrl("https://app.media-host.example/rsc/videos/how-to-child-dashboard.mp4")
        }

        findViewById<RelativeLayout>(R.id.htu_comprehension).setOnClickListener {
            showVideoViewFromUrl("https://app.media-host.example/rsc/videos/how-to-comprehension.mp4")
        }

        findViewById<RelativeLayout>(R.id.htu_reading).setOnClickListener {
            showVideoViewFromUrl("https://app.media-host.example/rsc/videos/how-to-readding.mp4")
        }
    }

    private fun showVideoViewFromUrl(videoUrl: String) {
        val intent = Intent(this, VideoViewActivity::class.java)
        // This key must match the one VideoViewActivity passes to getStringExtra, or that screen
        // gets null and closes at once.
        intent.putExtra("videoTutorialUrl", videoUrl)
        startActivity(intent)
    }
}
