/*
 * Inflates the congratulations layout into this view and forwards taps on its done and next
 * buttons to an optional listener. hasFinishedComprehension either shows the button row, or hides
 * it and calls the listener's done callback on the main thread after two seconds. setStatistics
 * fills the subtitle with a correct count and a total count.
 */
package com.garreno.readability.speech.stt

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BookEndWidget @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attributeSet, defStyleAttr) {

    /**
     * This is read when a tap or the timer fires, so a listener set later still gets events; while
     * it is null, events are ignored.
     */
    var listener: BookEndButtonClickListener? = null

    var finishedComprehension: Boolean = true

    init {
        init(context)
    }

    private fun init(context: Context) {
        LayoutInflater.from(context)
            .inflate(R.layout.activity_congrats, this, true)

        findViewById<ClickAnimatedButton>(R.id.done_button).setOnClickListener {
            listener?.onDoneClick()
        }
        findViewById<ClickAnimatedButton>(R.id.next_button).setOnClickListener {
            listener?.onNextClick()
        }
    }

    /**
     * Each call with false starts its own timer, so repeated calls each lead to an onDoneClick.
     */
    fun hasFinishedComprehension(finishedComprehension: Boolean) {
        this.finishedComprehension = finishedComprehension
        if (finishedComprehension) {
            findViewById<LinearLayout>(R.id.congrats_buttons_container).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.congrats_buttons_container).visibility = View.GONE

            // Without the buttons, close the screen automatically after a short pause
            CoroutineScope(Dispatchers.IO).launch {

                delay(2000)

                // The delay runs on IO, and this switches back to the main thread before the
                // listener runs, because the listener may touch views.
                launch(Dispatchers.Main) {
                    listener?.onDoneClick()
                }
            }
        }
    }

    /**
     * Both counts fill the format arguments of end_subtitle_with_statistics in order, for example
     * 7 correct out of 10.
     */
    fun setStatistics(correctCount: Int, totalCount: Int) {
        findViewById<TextView>(R.id.congrats_subtitle).text =
            context.getString(R.string.end_subtitle_with_statistics, correctCount, totalCount)
    }

    interface BookEndButtonClickListener {

        fun onDoneClick()
        fun onNextClick()
    }
}
