/*
 * Wraps the Azure Speech SDK synthesizer. One SpeechConfig, set to 16 kHz 16-bit mono PCM output,
 * builds a single SpeechSynthesizer that every call reuses. startTts waits for synthesis of the
 * text and logs the outcome, and stopTts asks the synthesizer to stop. onDestroy releases the
 * synthesizer and then its config, after which neither can be used.
 */
package com.garreno.readability.ui.tts

import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat
import com.microsoft.cognitiveservices.speech.SpeechSynthesisWordBoundaryEventArgs
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import timber.log.Timber

class MicrosoftAzureTts() {

    private val speechKey = "YOUR_SPEECH_KEY"
    private val speechRegion = "eastus"
    private val speechConfig: SpeechConfig = SpeechConfig.fromSubscription(speechKey, speechRegion)
    private val speechSynthesizer: SpeechSynthesizer

    init {
        // The output format is set before the synthesizer is built from this config, so the format
        // applies to that synthesizer.
        speechConfig.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Riff16Khz16BitMonoPcm)
        speechSynthesizer = SpeechSynthesizer(speechConfig)
    }

    fun startTts(text: String) {
        // SpeakText is the synchronous call, so the result's reason is final when it is checked
        // below; the result is closed at the end to free its native resources.
        val result = speechSynthesizer.SpeakText(text)

        speechSynthesizer.WordBoundary.addEventListener { sender: Any?, args: SpeechSynthesisWordBoundaryEventArgs ->

        }

        if (result.getReason() === ResultReason.SynthesizingAudioCompleted) {
            Timber.e("Speech synthesis succeeded.")
        } else if (result.getReason() === ResultReason.Canceled) {
            val cancellation: SpeechSynthesisCancellationDetails = SpeechSynthesisCancellationDetails.fromResult(result)

            val str = "Error synthesizing. Error detail: " +
                    System.lineSeparator() + cancellation.toString() +
                    System.lineSeparator() + "Did you update the subscription info?"
            Timber.e(str)
        }

        result.close()
    }

    fun stopTts() {
        speechSynthesizer.StopSpeakingAsync()
    }

    fun onDestroy() {
        speechSynthesizer.close()
        speechConfig.close()
    }

}
