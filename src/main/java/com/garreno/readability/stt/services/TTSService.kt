/*
 * Queues sentences, each paired with a delay value, and speaks them one at a time through
 * GoogleCloudT2S, whose completion callback drops the finished head of the queue and starts the
 * next one. speakSequence fills the queue and starts speech only when nothing is playing. Each
 * sentence is spoken from a fresh IO coroutine scope, so stopSpeech can cancel pending work by
 * cancelling the current scope. forceStopped is set by stopTTS and cleared by speakSequence, so
 * work launched before a stop does not speak.
 */
package com.garreno.readability.stt.services

import android.content.Context
import com.garreno.readability.ui.tts.GoogleCloudT2S
import com.garreno.readability.utils.VoiceEnum
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class TTSService constructor(
    application: Context,
    private val listener: TextToSpeechListener,
    isComprehension: Boolean = false,
    private val voiceName: String = VoiceEnum.DEFAULT.voiceName
) {
    private var scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.IO)
    private val sentencesQueue = ArrayList<Pair<String, Long>>(0)
    /**
     * removeSentenceFromQueue runs as the completion callback of every utterance, which is what
     * advances the queue.
     */
    private val googleCloudT2s: GoogleCloudT2S =
        if (isComprehension)
            GoogleCloudT2S(application, { removeSentenceFromQueue() }, false, true)
        else GoogleCloudT2S(application) { removeSentenceFromQueue() }


    var isInProgress = false
        private set
    /**
     * Read each time startTts runs, so updateTtsSpeed takes effect from the next sentence onward.
     */
    private var playbackSpeed = 0.95f
    interface TextToSpeechListener {
        fun speechWasStopped()
        fun textCompleted()
    }

    /**
     * If the queue is already empty, only completion is reported.
     */
    private fun removeSentenceFromQueue() {
        if (sentencesQueue.isEmpty()) {
            isInProgress = false
            listener.textCompleted()
            return
        }
        sentencesQueue.removeAt(0)

        if (sentencesQueue.isEmpty()) {
            // stopSpeech also posts speechWasStopped, so a natural end of the queue fires both
            // listener callbacks.
            stopSpeech()
            isInProgress = false
            listener.textCompleted()
        } else {
            val queueItem = sentencesQueue[0]
            speakSentence(queueItem)
        }
    }


    internal fun updateTtsSpeed(speed: Float) {
        playbackSpeed = speed
    }

    fun setComprehensionMode(comprehensionMode: Boolean){
        googleCloudT2s.setComprehensionMode(comprehensionMode)
     }

    internal fun speakSequence(
        sentence: String,
        forceStart: Boolean = false,
        delay: Long = DEFAULT_DELAY
    ) {

        // Cleared first so that an earlier stopTTS does not block this new request in startTts.
        forceStopped = false
        if (forceStart) {
            stopSpeech()
        }

        // A pair with the same sentence and delay as a queued one is not added again, so it plays
        // once.
        if (!sentencesQueue.contains(Pair(sentence, delay))) {
            sentencesQueue.add(Pair(sentence, delay))
        }
        // While speaking, the new item just waits; removeSentenceFromQueue picks it up when the
        // current sentence ends.
        if (isInProgress == false) {
            val queueItem = sentencesQueue[0]
            speakSentence(queueItem)
        }
    }

    private fun speakSentence(sentencePair: Pair<String, Long>) {
        isInProgress = true
        // A fresh scope is needed because stopSpeech cancels the previous one, and a cancelled
        // scope would start no new work.
        scope = CoroutineScope(Job() + Dispatchers.IO)
        scope.launch {
            ensureActive()
            startTts(sentencePair)
        }
    }

    private var forceStopped = false
    private fun startTts(sentencePair: Pair<String, Long>) {
        if (forceStopped)
            return
        try {

            val sentence = sentencePair.first
            // Checked again because stopSpeech or stopTTS may have run between the launch and this
            // point.
            if (sentence.isNullOrEmpty() || isInProgress == false || forceStopped)
                googleCloudT2s.stopGoogleT2S()
            else {


                googleCloudT2s.startGoogleT2S(
                    sentence,
                    voiceName,
                    "en-US",
                    playbackSpeed
                )

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Setting forceStopped makes any startTts still pending on the IO dispatcher return without
     * speaking.
     */
    internal fun stopTTS() {
       forceStopped = true
        stopSpeech()
     }

    /**
     * Stops at once, so that speech asked for after the call (as the next sentence that
     * textCompleted queues) is not stopped too; only the callback follows on an IO thread.
     */
    private fun stopSpeech() {
        googleCloudT2s.stopGoogleT2S()
        scope.cancel()
        sentencesQueue.clear()
        isInProgress = false
        CoroutineScope(Dispatchers.IO).launch {
            listener.speechWasStopped()
        }
    }

    companion object {
        private const val DEFAULT_DELAY = 100L

    }

}
