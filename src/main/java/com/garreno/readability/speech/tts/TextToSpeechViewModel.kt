/*
 * Drives sentence-by-sentence text-to-speech with a moving highlight. startTTS hands text to
 * GoogleCloudT2S, which calls onCompletion; each completion re-parses the tracked text, highlights
 * the sentence at sentencesIndex and sets speakNext so an observer can speak the next one. Only
 * updateSentence advances the cursors sentencesIndex and indexTraversed, and isTTSCompleted turns
 * true once the index passes the last sentence.
 */
package com.garreno.readability.speech.tts

import android.app.Application
import android.text.Spannable
import android.text.SpannableString

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garreno.readability.core.view_models.BookHomeViewModel
import com.garreno.readability.ui.tts.GoogleCloudT2S
import com.garreno.readability.ui.utils.StringFormatUtil
import com.garreno.readability.ui.utils.ViewUtils

import java.util.Locale

import timber.log.Timber

class TextToSpeechViewModel(application: Application) :
    BookHomeViewModel(application), GoogleCloudT2S.TTSCompletionCallback {

    private var googleCloudT2s: GoogleCloudT2S
    private val _TrackingText = MutableLiveData<Spannable?>()
    val trackingText: LiveData<Spannable?> = _TrackingText
    private val _IsTTSCompleted = MutableLiveData<Boolean?>()
    private val isTTSCompleted: LiveData<Boolean?> = _IsTTSCompleted

    private val _SpeakNext = MutableLiveData<Boolean?>()
    val speakNext: LiveData<Boolean?> = _SpeakNext

    private val sentences = ArrayList<String>(0)
    internal var wordsSize = 0
    private var trackingTextString: String = ""
    /**
     * Start offset of the sentence to highlight next; reset to 0 after the last sentence.
     */
    private var indexTraversed = 0
    internal var highlightedTextIndex = 0
    private var sentencesIndex = 0
    internal var highlightedText: String = ""

    /**
     * When set, the next onCompletion skips advancing; onCompletion always clears it again.
     */
    internal var isInterrupted = false

    private fun updateText(textString: String) {
        sentences.clear()
        sentences.addAll(StringFormatUtil.parseSentence(textString))
        wordsSize = StringFormatUtil.parseWords(textString).size
        trackingTextString = textString
        if (sentencesIndex < sentences.size) {
            highlightedText = sentences[sentencesIndex]
            // Case-sensitive search from offset 0, so it returns the first occurrence of the
            // sentence text.
            highlightedTextIndex = trackingTextString.indexOf(highlightedText, 0, false)
        }
        updateSentence()
    }

    // Highlights the current sentence and moves the start offset to the next one.
    private fun updateSentence() {
        val span = SpannableString(trackingTextString)

        // Offset 10 with a 7-character sentence highlights characters 10 to 17.
        ViewUtils.setSpanBackground(
            span,
            indexTraversed,
            indexTraversed + highlightedText.length
        )

        // .value is LiveData's setValue, so this path must run on the main thread; a fresh copy is
        // published.
        _TrackingText.value = SpannableString(span)

        // With 3 sentences: index 1 moves indexTraversed to sentence 2's offset, index 2 (last)
        // resets it to 0, index 3 flags completion.
        if (sentencesIndex == sentences.size - 1) {
            indexTraversed = 0
        } else if (sentencesIndex == sentences.size) {
            _IsTTSCompleted.value = true
        } else {
            indexTraversed = trackingTextString
                .indexOf(sentences[sentencesIndex + 1], 0, false)
        }

        sentencesIndex++
    }

    override fun onCompletion() {
        // Advances only when playback ended on its own and sentences remain.
        if (!isInterrupted && sentencesIndex < sentences.size) {
            updateText(trackingTextString)
            _SpeakNext.value = true
        } else if (sentencesIndex == sentences.size) {
            _IsTTSCompleted.value = true
            Timber.e("stop tts service")
        }
        isInterrupted = false
    }

    internal fun stopTts() {
        googleCloudT2s.stopGoogleT2S()
    }

    internal fun startTTS(text: String, voiceType: String?, speechRate: Float) {
        try {
            if (text.isNotEmpty()) {
                // Text is lowercased with Locale.ROOT and the language is fixed to en-US; empty
                // text stops playback instead.
                googleCloudT2s.startGoogleT2S(
                    text.lowercase(Locale.ROOT),
                    voiceType,
                    "en-US",
                    speechRate
                )
                Timber.e("start tts service")
            } else {
                googleCloudT2s.stopGoogleT2S()
            }
        } catch (e: Exception) {
            // Failures are printed and swallowed; no LiveData reports them.
            e.printStackTrace()
        }
    }

    fun isTTSCompleted(): LiveData<Boolean?> {
        return isTTSCompleted
    }

    init {
        googleCloudT2s = GoogleCloudT2S(
            getApplication(), this
        )
    }
}
