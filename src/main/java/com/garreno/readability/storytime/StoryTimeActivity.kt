/*
 * Sends horizontal swipes to the read-to-me fragment and opens the settings screen with the
 * current reader options. dispatchTouchEvent sees each touch before any view does. A long enough
 * horizontal move marks a swipe, and the following up or cancel event passes its direction to the
 * fragment held in the fragment field. Settings results return through onActivityResult to
 * saveNewSettings.
 */
package com.garreno.readability.storytime

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import com.garreno.readability.R
import com.garreno.readability.reading.ReadingActivity
import com.garreno.readability.reading.settings.ReadingSettingsActivity
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.CustomTopBar
import java.io.Serializable

class StoryTimeActivity : ReadingActivity() {

    /**
     * showReadingFragment replaces this each time it runs, so swipes and settings clicks act on
     * the fragment shown last.
     */
    private var fragment = ReadToMeFragment()

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return super.dispatchTouchEvent(ev)

        when (ev.action) {
            // Stores the start point and clears the swipe flag, so each gesture is measured from
            // its own down event.
            MotionEvent.ACTION_DOWN -> {
                mDownX = ev.x.toFloat()
                mDownY = ev.y.toFloat()
                mSwiping = false
                return super.dispatchTouchEvent(ev)
            }
            MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_MOVE -> {
                val x = ev.x.toFloat()
                val y = ev.y.toFloat()
                val deltaX = Math.abs(x - mDownX)
                val deltaY = Math.abs(y - mDownY)
                // A horizontal swipe needs a shorter distance in the history view
                if (deltaX > deltaY && deltaX > if (isHistoryView()) 100 else 200) {
                    // Example: a press at x 300 that moves to x 50 gives deltaX 250, which is over
                    // the 200 limit, and x minus mDownX is -250, so swipedLeft is set.
                    swipedLeft = (x - mDownX) <= 0
                    mSwiping = true
                    return true
                }
                return super.dispatchTouchEvent(ev)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The swipe is handled only when the finger lifts or the gesture is cancelled, and
                // returning true keeps the release from reaching child views.
                if (mSwiping) {
                    fragment.handleSwipe(swipedLeft)
                    return true
                }
                return super.dispatchTouchEvent(ev)
            }
            else -> return super.dispatchTouchEvent(ev)
        }
    }

    override fun showReadingFragment(showAnimation: Boolean) {
        // A new instance is made on each call instead of reusing the previous fragment.
        fragment = ReadToMeFragment()
        findViewById<CustomTopBar>(R.id.top_bar).setReadingMode()
        findViewById<CustomTopBar>(R.id.top_bar).setTitle(bookResponseModel?.book?.title)

        if (showAnimation) {
            val bundle = Bundle().apply {
                putBoolean("show_animation", true)
            }
            navigateToFragment(fragment, R.id.reading_fragment_container, bundle)
        } else {
            navigateToFragment(fragment, R.id.reading_fragment_container)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When no intent comes back, the current settings stay as they are.
        if (data == null) return
        saveNewSettings(data)
    }

    override fun onSettingsClick() {
        // Records whether speech was playing before stopTTS ends it.
        shouldStartAfter = fragment.readingService.isTtsInProgress()
        fragment.stopTTS()
        val intent = Intent(this, ReadingSettingsActivity::class.java)

        val name = reader?.fullName ?: ""
        val bookTitle = bookResponseModel?.book?.title ?: ""
        TrackingHelper.trackEvent("reader_setting_change", name, bookTitle)

        intent.putExtra("comprehension_flag", hasComprehension)
        intent.putExtra("font_size", dynamicSize)
        // The speed is sent multiplied by 100, so a speed of 1.25 is sent as 125.
        intent.putExtra("playback_speed", playbackSpeed * 100)
        intent.putExtra("reader", reader as Serializable?)

        // onActivityResult never checks request code 0, so any result that carries data is saved.
        @Suppress("DEPRECATION")
        startActivityForResult(intent, 0)
    }
}
