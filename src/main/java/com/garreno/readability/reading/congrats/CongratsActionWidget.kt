/*
 * Shows an end-of-book panel with Done and Next buttons and a spoken prompt played through
 * TTSService, whose callbacks the widget receives as its TextToSpeechListener. The prompt is
 * spoken only on the first setVisibility call with VISIBLE. When speech completes, or the view
 * stops being visible, stopTTS halts the service and calls the listener's onSpeechFinished, with a
 * flag marking the visibility case. Button taps are ignored while the service reports speech in
 * progress, and the nullable listener only gets events if it is set by the time they happen.
 */
package com.garreno.readability.reading.congrats

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.garreno.readability.R
import com.garreno.readability.stt.services.TTSService
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.utils.VoiceEnum

class CongratsActionWidget : RelativeLayout, TTSService.TextToSpeechListener {

    var listener: BookEndButtonClickListener? = null
    private lateinit var ttsService: TTSService

    // The prompt is only spoken the first time the widget becomes visible
    private var shouldRestart = true

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    private fun init(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.congrats_action_widget, this, true)

        ttsService = TTSService(
            context,
            this,
            voiceName = VoiceEnum.BEAR.voiceName
        )

        // Taps during speech are dropped rather than queued, so the user must tap again after the
        // prompt ends.
        view.findViewById<ClickAnimatedButton>(R.id.done_button).setOnClickListener {
            if (ttsService.isInProgress)
                return@setOnClickListener
            listener?.onDoneClick()
        }

        view.findViewById<ClickAnimatedButton>(R.id.next_button).setOnClickListener {
            if (ttsService.isInProgress)
                return@setOnClickListener
            listener?.onNextClick()
        }


    }

    private fun stopTTS(byVisibility: Boolean = false) {
        ttsService.stopTTS()
        listener?.onSpeechFinished(byVisibility)
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            if (shouldRestart)
                ttsService.speakSequence("Want to read more? I would love to read another book with you. Let's pick one!")
            // The flag is cleared on every VISIBLE call, so hiding the widget and showing it again
            // stays silent.
            shouldRestart = false
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != View.VISIBLE)
            // Passing true lets the listener tell a stop caused by hiding apart from the natural
            // completion reported through textCompleted.
            stopTTS(true)
    }

    interface BookEndButtonClickListener {
        fun onNextClick()
        fun onDoneClick()
        fun onSpeechFinished(byVisibility: Boolean)
    }

    override fun speechWasStopped() {

    }

    override fun textCompleted() {
        stopTTS()
    }
}
