/*
 * Wraps one TTSService per view model: speakWord sets the speed and hands lowercased text to the
 * service, whose completion callback is forwarded to whatever listener setTTSListener last stored.
 * Speech is stopped when the view model is cleared.
 */
package com.garreno.readability.reading

import android.app.Application
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.stt.services.TTSService

open class BaseTextToSpeechViewModel(application: Application) : AuthBaseAndroidViewModel(application) {

    /**
     * Null until setTTSListener is called, so completion events arriving before then are dropped.
     */
    private var listener: TextSpeechCompleted? = null
    private val ttsService: TTSService

    init {
        ttsService = TTSService(application, object : TTSService.TextToSpeechListener {
            override fun textCompleted() {
                listener?.textCompleted()
            }

            override fun speechWasStopped() {
            }
        })
    }

    internal fun speakWord(
        sentence: String,
        playbackSpeed: Float = 0.95f,
        forceStart: Boolean = false
    ) { //Text to Speech
        ttsService.updateTtsSpeed(playbackSpeed)
        ttsService.speakSequence(sentence.lowercase(), forceStart)
    }

    internal fun stopTTS() {
        ttsService.stopTTS()
    }

    internal fun setTTSListener(listener: TextSpeechCompleted) {
        this.listener = listener
    }

    /**
     * Halts any ongoing speech as the view model is discarded.
     */
    override fun onCleared() {
        ttsService.stopTTS()
        super.onCleared()
    }

    interface TextSpeechCompleted {
        fun textCompleted()
    }
}
