/*
 * Maps SpeechRecognizer error codes to short English messages that can be shown to the user.
 */
package com.garreno.readability.ui.utils

import android.speech.SpeechRecognizer

object ErrorUtils {


    /**
     * Each listed SpeechRecognizer constant has its own fixed text. Any other code, such as a
     * constant not listed here, falls to the generic "please try again" prompt.
     */
    fun getSpeechRecognizerErrorText(errorCode: Int): String {
        var message: String
        when (errorCode) {
            SpeechRecognizer.ERROR_AUDIO -> message = "Audio recording error"
            SpeechRecognizer.ERROR_CLIENT -> message = "Client side error"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> message = "Insufficient permissions"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> message = "Network timeout"
            SpeechRecognizer.ERROR_NETWORK -> message = "Network error"
            SpeechRecognizer.ERROR_NO_MATCH -> message = "No match"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> message = "RecognitionService busy"
            SpeechRecognizer.ERROR_SERVER -> message = "error from server"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> message = "No speech input"
            else -> message = "Didn't understand, please try again."
        }
        return message
    }

}
