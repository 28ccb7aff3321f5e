/*
 * Screen showing the reader's level path. onCreate sets up the top bar from intent extras and
 * passes the reader's level to the LevelsPathView. After a short delay on the main thread, it
 * gives that view the reader's image and starts its animation. Three Lottie bears play one after
 * another in an endless cycle, each one's end starting the next.
 */
package com.garreno.readability.starsandbadges.path

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.garreno.readability.R
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.ui.customviews.CustomTopBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PathActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_path)

        findViewById<CustomTopBar>(R.id.levels_top_bar).setTitle("Reading levels")
        findViewById<CustomTopBar>(R.id.levels_top_bar).setListener(
            object : CustomTopBar.TopBarListener {
                // Back button in the top bar behaves like the system back action; the settings
                // button does nothing.
                override fun onBackClick() {
                   onBackPressed()
                }

                override fun onSettingsClick() {
                }
            })
        // Stars count defaults to 0 when the extra is absent.
        findViewById<CustomTopBar>(R.id.levels_top_bar).setStarsVisible(
            intent.getIntExtra("stars_count", 0))

        // The reader extra is required here: the cast throws if it is missing or not a Reader.
        val reader = intent.getSerializableExtra("reader") as Reader
        findViewById<LevelsPathView>(R.id.level_path_view).setCurrentLevel(reader.level)

        // firstname must be non-null here and again in the delayed block, or the !! throws.
        findViewById<CustomTopBar>(R.id.levels_top_bar).setChildImage(
            reader.imageurlv2,
            reader.firstname!!,
            true
        )
        // Deferred by 100 ms on the main thread, so the image is set and the animation starts only
        // after onCreate has returned.
        CoroutineScope(Dispatchers.Main).launch {
            delay(100)
            findViewById<LevelsPathView>(R.id.level_path_view).setReaderImage(
                reader.imageurlv2,
                reader.firstname!!
            )
            findViewById<LevelsPathView>(R.id.level_path_view).startAnimation()
        }

        // Listeners are attached before the first bear plays, so its end can start the next one.
        setLottieListeners()
        findViewById<LottieAnimationView>(R.id.top_right_bear).playAnimation()
    }

    private fun setLottieListeners() {
        // The chain runs from top_right to center_left, then to bottom_right, then back to
        // top_right. Cancel and repeat events are ignored.
        findViewById<LottieAnimationView>(R.id.top_right_bear).addAnimatorListener(object :
            android.animation.Animator.AnimatorListener {
            override fun onAnimationStart(animation: android.animation.Animator) {
            }

            override fun onAnimationEnd(animation: android.animation.Animator) {
                findViewById<LottieAnimationView>(R.id.center_left_bear).playAnimation()
            }

            override fun onAnimationCancel(animation: android.animation.Animator) {
            }

            override fun onAnimationRepeat(animation: android.animation.Animator) {
            }
        })

        findViewById<LottieAnimationView>(R.id.center_left_bear).addAnimatorListener(object :
            android.animation.Animator.AnimatorListener {
            override fun onAnimationStart(animation: android.animation.Animator) {
            }

            override fun onAnimationEnd(animation: android.animation.Animator) {
                findViewById<LottieAnimationView>(R.id.bottom_right_bear).playAnimation()
            }

            override fun onAnimationCancel(animation: android.animation.Animator) {
            }

            override fun onAnimationRepeat(animation: android.animation.Animator) {
            }
        })

        findViewById<LottieAnimationView>(R.id.bottom_right_bear).addAnimatorListener(object :
            android.animation.Animator.AnimatorListener {
            override fun onAnimationStart(animation: android.animation.Animator) {
            }

            override fun onAnimationEnd(animation: android.animation.Animator) {
                // Closes the cycle by restarting the first bear.
                findViewById<LottieAnimationView>(R.id.top_right_bear).playAnimation()
            }

            override fun onAnimationCancel(animation: android.animation.Animator) {
            }

            override fun onAnimationRepeat(animation: android.animation.Animator) {
            }
        })

    }
}
