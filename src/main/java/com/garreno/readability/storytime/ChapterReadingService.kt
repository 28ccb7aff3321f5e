/*
 * Reads a chapter aloud one sentence at a time through GoogleCloudT2S and reports progress to a
 * ChapterReadingListener. setChapterText splits the text into a queue of sentence and delay pairs,
 * and startReading speaks the head of that queue. Each onCompletion callback drops the finished
 * head and speaks the next sentence, until the queue empties and textCompleted is reported.
 * stopTTS sets forceStopped, which makes a start still waiting out its delay return without
 * speaking, and startReading clears that flag again.
 */
package com.garreno.readability.storytime

import android.content.Context
import com.garreno.readability.ui.tts.GoogleCloudT2S
import com.garreno.readability.ui.tts.core.models.responsemodels.TimePoint
import com.garreno.readability.ui.utils.StringFormatUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class ChapterReadingService(application: Context, private val listener: ChapterReadingListener, isComprehension: Boolean = false ) :
    GoogleCloudT2S.TTSCompletionCallback {
    private var playbackSpeed: Float = 0.95f
    private val googleCloudT2s : GoogleCloudT2S = GoogleCloudT2S(application, this, true, isComprehension)
    /**
     * Each entry pairs a sentence with the delay in milliseconds to wait before speaking it, and
     * the head is the sentence currently being read.
     */
    private var sentencesQueue: MutableList<Pair<String, Long>> = mutableListOf()
    /**
     * Checked in startTts only after the delay, so a sentence already launched when stopTTS runs
     * is not spoken.
     */
    private var forceStopped: Boolean = false

    companion object {
        private const val DEFAULT_DELAY = 100L
    }

    fun isTtsInProgress(): Boolean{
        return googleCloudT2s.isAudioPlaying()
    }

    fun isTtsLoading(): Boolean {
        return googleCloudT2s.isLoading
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        listener.onLoadingChanged(isLoading)
    }

    fun clearTexts(){
        sentencesQueue.clear()
    }

    /**
     * If the queue is already empty, for example after clearTexts, only completion is reported.
     * Otherwise the finished head is removed, and either speech stops and completion is reported,
     * or the new head is reported and spoken.
     */
    private fun removeSentenceFromQueue(){
        if(sentencesQueue.isEmpty()){
            listener.textCompleted()
            return
        }

        sentencesQueue.removeAt(0)
        if(sentencesQueue.isEmpty()){
            stopSpeech()
            listener.textCompleted()
        } else {
            listener.updateProgress(sentencesQueue[0].first)
            speakSentence(sentencesQueue[0])
        }

    }

    internal fun setChapterText(chapterText: String, forceClear: Boolean = true){
        val sentences = StringFormatUtil.parseSentence(chapterText)
        if(forceClear) {
            googleCloudT2s.resetIndexes()
            sentencesQueue.clear()
        }

        // With forceClear false, an equal count skips appending. For example, 5 parsed sentences
        // with 5 already queued returns here, while 3 already queued gets all 5 appended behind
        // them, giving 8.
        if(sentences.size == sentencesQueue.size) {
            return
        }

        sentences.forEach { sentence ->
            sentencesQueue.add(Pair(sentence, DEFAULT_DELAY))
        }
    }



    private fun speakSentence(sentencePair: Pair<String, Long>){
        CoroutineScope(Dispatchers.IO).launch {
            startTts(sentencePair)
        }
    }

    private suspend fun startTts(sentencePair: Pair<String, Long>){
        // The per-sentence wait is DEFAULT_DELAY, 100 ms, for every queued entry.
        delay(sentencePair.second)
        if(forceStopped){
            return
        }
        try {
            val textToSpeak  = sentencePair.first
            // An empty sentence stops playback instead of being sent for synthesis.
            if(textToSpeak.isNotEmpty()) {
                Timber.e("Text to speak %s", textToSpeak)
                googleCloudT2s.startGoogleT2S(textToSpeak, "en-US-Wavenet-F", "en-US", playbackSpeed)
            } else {
                googleCloudT2s.stopGoogleT2S()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun stopTTS(){
        stopSpeech()
        forceStopped = true
    }

    private fun stopSpeech(){
        googleCloudT2s.stopGoogleT2S()
        listener.speechWasStopped()
    }

    fun startReading() {
        forceStopped = false
        listener.speechStarted()
        if(sentencesQueue.size > 0){
            listener.updateProgress(sentencesQueue[0].first)
            speakSentence(sentencesQueue[0])
        } else {
            listener.textCompleted()
        }
    }

    internal fun updateTtsSpeed(speed: Float){
        playbackSpeed = speed
    }

    interface ChapterReadingListener {
        fun textCompleted()
        fun speechStarted()
        fun speechWasStopped()
        fun updateProgress(nextSentence: String)
        fun updateSentenceProgress(wordIndex: Int, wordLength: Int)
        fun onLoadingChanged(isLoading: Boolean)
    }

    override fun timePointsReceived(timePoints: MutableList<TimePoint?>?) {
        Timber.e("TimePoints %s", timePoints)
    }

    override fun updateProgress(wordIndex: Int, wordLength: Int){
        listener.updateSentenceProgress(wordIndex, wordLength)
    }

    /**
     * Each finished utterance advances the queue by one sentence.
     */
    override fun onCompletion() {
        removeSentenceFromQueue()
    }
}
