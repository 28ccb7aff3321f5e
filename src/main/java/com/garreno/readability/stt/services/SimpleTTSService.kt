/*
 * Speaks sentences through GoogleCloudT2S on IO coroutines and reports completion and stops to a
 * TextToSpeechListener. Each speakSequence replaces the coroutine scope and launches a job that
 * waits briefly, then synthesizes the text at the current playbackSpeed. stopTTS sets
 * forceStopped, which suppresses any job still in its initial wait, and stops run on a separate
 * scope so they can cancel the speaking scope.
 */
package com.garreno.readability.stt.services

import android.content.Context
import com.garreno.readability.ui.tts.GoogleCloudT2S
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class SimpleTTSService(application: Context, private var listener: TextToSpeechListener) {
    private val googleCloudT2s = GoogleCloudT2S(application, ::googleT2SCompleted)
    private val DEFAULT_DELAY = 100L
    private var forceStopped: Boolean = false
    private var playbackSpeed: Float = 0.95f
    private var scope = CoroutineScope(Job() + Dispatchers.IO)

    private fun googleT2SCompleted() {
        listener.textCompleted()
    }

    internal fun updateTtsSpeed(speed: Float) { playbackSpeed = speed }

    internal fun speakSequence(sentence: String, forceStart: Boolean = false){
        // Clearing the flag lets a new sentence play after a previous stopTTS. forceStart stops
        // the current speech first.
        forceStopped = false
        if(forceStart)
            stopSpeech()
        speakSentence(sentence)
    }

    private fun speakSentence(sentencePair: String) {
        scope = CoroutineScope(Job() + Dispatchers.IO)
        scope.launch {
            ensureActive()
            startTts(sentencePair)
        }
    }

    private suspend fun startTts(sentencePair: String?) {
        delay(100)
        // Checked after the wait so that a stopTTS arriving during those 100 ms prevents playback
        // from starting.
        if(forceStopped) return
        try {
            // A null or empty sentence stops playback instead of speaking.
            if (sentencePair.isNullOrEmpty()) {
                googleCloudT2s.stopGoogleT2S()
            } else {
                googleCloudT2s.startGoogleT2S(sentencePair, "en-US-Wavenet-F", "en-US", playbackSpeed)
                delay(DEFAULT_DELAY)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun stopTTS(){
        forceStopped = true
        stopSpeech()
    }

    private fun stopSpeech() {
        // The scope is captured before launching, because speakSentence may replace scope before
        // the stop coroutine runs.
        val stoppedScope = scope
        CoroutineScope(Dispatchers.IO).launch {
            googleCloudT2s.stopGoogleT2S()
            stoppedScope.cancel()
            listener.speechWasStopped()
        }
    }

    interface TextToSpeechListener {
        fun textCompleted()
        fun speechWasStopped()
    }
}
