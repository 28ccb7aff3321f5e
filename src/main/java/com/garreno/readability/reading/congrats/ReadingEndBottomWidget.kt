/*
 * Shows the end-of-reading panel and reads it aloud. setTexts fills the title, subtitle and star
 * count, then speaks all three as one utterance through a text-to-speech service built in init
 * with the BEAR voice. When that speech completes, the widget asks its listener to go to the next
 * step. Hiding the widget stops the speech.
 */
package com.garreno.readability.reading.congrats

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.stt.services.TTSService
import com.garreno.readability.utils.VoiceEnum

class ReadingEndBottomWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), TTSService.TextToSpeechListener {

    var listener: StarFlowListener? = null

    private lateinit var ttsService: TTSService

    init {
        init(context)

    }

    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.reading_end_widget, this, true)


        ttsService = TTSService(context, this, voiceName = VoiceEnum.BEAR.voiceName)
    }


    fun setTexts(title: String, subtitle: String, starsEarnedCount: Int) {
        findViewById<TextView>(R.id.congrats_title).text = title
        findViewById<TextView>(R.id.congrats_subtitle).text = subtitle

        setStatistics(starsEarnedCount)

        // The star text is read after setStatistics so it holds the new count; the parts are
        // joined with no spaces between them.
        ttsService.speakSequence("$title$subtitle${findViewById<TextView>(R.id.stars_count_text).text}.")
    }

    fun setStatistics(totalStars: Int) {
        // Adds "s" only above one star: 1 leaves the string as is, 2 appends "s", and 0 also gets
        // no "s".
        findViewById<TextView>(R.id.stars_count_text).text = context.getString(R.string.stars_count, totalStars) + if (totalStars > 1) "s" else ""

    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Both INVISIBLE and GONE stop the speech, so it does not go on once the panel is off
        // screen.
        if (visibility != View.VISIBLE) {
            ttsService.stopTTS()
        }
    }

    override fun speechWasStopped() {
    }

    override fun textCompleted() {

        // Only finished speech moves the flow on; stopped speech does nothing, as speechWasStopped
        // is empty.
        listener?.goToNextStep()
    }
}
