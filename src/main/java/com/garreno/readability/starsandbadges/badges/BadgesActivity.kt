/*
 * Shows a reader's badge path, styled by whether the screen was opened from the parent dashboard.
 * onCreate reads the reader, current badge id and star count from the intent and sets up the top
 * bar and BadgesPathView. It starts the path animation after a short delay and wires three bear
 * Lottie views into a repeating chain. It then either starts that chain at once or shows and
 * speaks a no-badges tooltip. The isTTSInProgress flag is shared by the tooltip methods and keeps
 * speaker taps from starting overlapping speech.
 */
package com.garreno.readability.starsandbadges.badges

import android.animation.Animator
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.garreno.readability.R
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.starsandbadges.path.BadgesPathView
import com.garreno.readability.stt.services.TTSService
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.customviews.CustomTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BadgesActivity : AppCompatActivity() {
    private lateinit var ttsService: TTSService
    /**
     * True from the moment tooltip speech starts until stopTooltipTts runs; handleSpeakerClick
     * ignores taps while it is set.
     */
    private var isTTSInProgress: Boolean = false
    /**
     * Assigned once in onCreate, before handleCurrentBadge or any speaker tap reads it.
     */
    private lateinit var tooltipText: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_badges)

        findViewById<CustomTopBar>(R.id.badges_top_bar).setTitle("Badges")

        findViewById<CustomTopBar>(R.id.badges_top_bar).setListener(object : CustomTopBar.TopBarListener {
            override fun onBackClick() {
                onBackPressed()
            }

            override fun onSettingsClick() {
                // No action needed for settings in this screen
            }
        })

        // When speech finishes on its own, stopTooltipTts hides the tooltip and starts the bear
        // chain, so the tooltip closes itself after being read.
        ttsService = TTSService(this, object : TTSService.TextToSpeechListener {
            override fun textCompleted() {
                stopTooltipTts()
            }

            override fun speechWasStopped() {
                // No-op
            }

        }, true)

        // This one flag picks the tooltip text, the container colour, the top bar style and the
        // path view's white-background mode.
        val fromParentDashboard = intent.getBooleanExtra("from_parent_dashboard", false)
        tooltipText =
            if (fromParentDashboard) getString(R.string.no_badges_here_yet_parent_dashboard)
            else getString(R.string.no_badges_here_yet_child_dashboard)

        if (fromParentDashboard) {
            findViewById<RelativeLayout>(R.id.badgesContainer).setBackgroundColor(ContextCompat.getColor(this, R.color.novel_black))
        } else {
            findViewById<RelativeLayout>(R.id.badgesContainer).setBackgroundColor(getColor(R.color.white))
            findViewById<CustomTopBar>(R.id.badges_top_bar).setTransparentBackground()
        }

        // The cast is to a non-null Reader, so the screen needs a "reader" extra to open;
        // firstname is also force-unwrapped below.
        val reader = intent.getSerializableExtra("reader") as Reader

        // Retrieve the currentBadgeId from the intent
        val currentBadgeId = intent.getIntExtra("current_badge_id", 0)
        // The id is passed shifted down by one, so an id of 3 is passed as 2, and a missing id
        // (default 0) is passed as -1.
        findViewById<BadgesPathView>(R.id.badge_path_view).setCurrentBadgeId(currentBadgeId - 1)
        // The path view uses its white-background mode only for the child dashboard.
        findViewById<BadgesPathView>(R.id.badge_path_view).isWhiteBackground(!fromParentDashboard)

        // Set up speaker click listeners
        findViewById<View>(R.id.tooltip_view).findViewById<ImageView>(R.id.speaker_question_button)
            .setOnClickListener {
                handleSpeakerClick()
            }

        findViewById<View>(R.id.tooltip_view).findViewById<ImageView>(R.id.tooltip_speaker_image)
            .setOnClickListener {
                handleSpeakerClick()
            }

        // Retrieve the stars count from the intent
        val starsCount = intent.getIntExtra("stars_count", 0)
        findViewById<CustomTopBar>(R.id.badges_top_bar).setStarsVisible(starsCount)
        findViewById<CustomTopBar>(R.id.badges_top_bar).setChildImage(reader.imageurlv2, reader.firstname!!, fromParentDashboard)

        // Delay the start of the BadgesPathView animation
        CoroutineScope(Dispatchers.Main).launch {
            // The reader image and path animation are applied on the main thread 100 ms later,
            // after onCreate has returned.
            delay(100) // Delay of 100 milliseconds

            // Get the current user's image URL
            val imageUrl = reader.imageurlv2
            // Get the current user's first name
            val firstName = reader.firstname!!

            findViewById<BadgesPathView>(R.id.badge_path_view).setReaderImage(imageUrl, firstName)
            findViewById<BadgesPathView>(R.id.badge_path_view).startAnimation()
        }

        // Listeners must be attached before handleCurrentBadge can call playAnimation on
        // top_right_bear, or the chain would stop after the first bear.
        setLottieListeners()
        // A nonzero badge id counts as having badges; with the default 0, the no-badges tooltip
        // flow runs.
        handleCurrentBadge(currentBadgeId != 0)
    }

    override fun onStop() {
        super.onStop()

        // Leaving the screen stops speech and resets the flag, so a later tap can speak again.
        stopTooltipTts()
    }

    /**
     * Stops the TTS and hides the tooltip
     */
    private fun stopTooltipTts() {
        ttsService.stopTTS()
        findViewById<RelativeLayout>(R.id.mascot_badge_tooltip_container).visibility =
            View.GONE
        findViewById<LottieAnimationView>(R.id.top_right_bear).playAnimation()
        isTTSInProgress = false
    }

    /**
     * Handles the current badge flow based on if there's an earned badge in this set
     */
    private fun handleCurrentBadge(hasBadges: Boolean) {
        // With badges, the tooltip is hidden and the bear chain starts at once. Without them, the
        // question layout replaces the title and subtitle, and the chain starts only when speech
        // ends or the user dismisses the tooltip.
        if (hasBadges) {
            findViewById<RelativeLayout>(R.id.mascot_badge_tooltip_container).visibility =
                View.GONE
            findViewById<LottieAnimationView>(R.id.top_right_bear).playAnimation()
        } else {
            findViewById<RelativeLayout>(R.id.question_container).visibility =
                View.VISIBLE
            findViewById<LinearLayout>(R.id.title_container).visibility =
                View.GONE
            findViewById<TextView>(R.id.subtitle_text).visibility = View.GONE

            findViewById<TextView>(R.id.question_text).text = tooltipText
            // The flag is set before speaking, so speaker taps during this first reading are
            // ignored.
            isTTSInProgress = true
            ttsService.speakSequence(tooltipText)

            findViewById<ClickAnimatedButton>(R.id.view_dismiss_button)
                .setOnClickListener {
                    // Does the same steps as stopTooltipTts except that isTTSInProgress is not
                    // cleared here.
                    ttsService.stopTTS()
                    findViewById<RelativeLayout>(R.id.mascot_badge_tooltip_container).visibility =
                        View.GONE
                    findViewById<LottieAnimationView>(R.id.top_right_bear).playAnimation()
                }
        }
    }

    /**
     * Handles the speaker click event
     */
    private fun handleSpeakerClick() {
        // If tts is in progress, do nothing
        if (isTTSInProgress) return

        // Calling resumeAnimation after playAnimation restarts the mascot in step with the
        // replayed speech.
        findViewById<LottieAnimationView>(R.id.mascot_view).playAnimation()
        findViewById<LottieAnimationView>(R.id.mascot_view).resumeAnimation()
        // The flag is set only after speakSequence is called; it is cleared by stopTooltipTts when
        // speech completes.
        ttsService.speakSequence(tooltipText)
        isTTSInProgress = true
    }

    /**
     * Sets the listeners for the lottie animations
     * Play the animation on right side from top to bottom
     */
    private fun setLottieListeners() {
        // Each bear's end starts the next: top right, then center left, then bottom right, then
        // top right again. This loops with no end of its own, and a cancel does not advance it.
        findViewById<LottieAnimationView>(R.id.top_right_bear).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<LottieAnimationView>(R.id.center_left_bear).playAnimation()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        findViewById<LottieAnimationView>(R.id.center_left_bear).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<LottieAnimationView>(R.id.bottom_right_bear).playAnimation()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        findViewById<LottieAnimationView>(R.id.bottom_right_bear).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Closes the loop back to the first bear.
                findViewById<LottieAnimationView>(R.id.top_right_bear).playAnimation()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
    }
}
