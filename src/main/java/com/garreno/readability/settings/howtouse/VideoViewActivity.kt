/*
 * Plays a tutorial video from the URL in the "videoTutorialUrl" extra, with standard media
 * controls. onCreate wires the close button and passes the URL to showVideoViewFromUrl. If the URL
 * is missing, the screen closes.
 */
package com.garreno.readability.settings.howtouse

import android.os.Bundle
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.garreno.readability.R

class VideoViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_view)

        val url = intent.getStringExtra("videoTutorialUrl")

        findViewById<ImageView>(R.id.close_button).setOnClickListener {
            finish()
        }

        showVideoViewFromUrl(url)
    }

    private fun showVideoViewFromUrl(videoUrl: String?) {

        videoUrl?.let {
            val mediaController = MediaController(this)
            // Anchoring the controller to the video view places the playback controls over the
            // video.
            mediaController.setAnchorView(findViewById<VideoView>(R.id.video_view))
            mediaController.fitsSystemWindows = true
            findViewById<VideoView>(R.id.video_view).setMediaController(mediaController)

            // Any playback error closes the screen
            findViewById<VideoView>(R.id.video_view).setOnErrorListener { _, _, _ ->
                finish()
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog before the screen closes.
                true
            }

            findViewById<VideoView>(R.id.video_view).setVideoPath(videoUrl)
            // start may be called before the video is prepared, because VideoView begins playback
            // once preparation finishes.
            findViewById<VideoView>(R.id.video_view).start()
        } ?: finish()
    }
}
