/*
 * Shared string constants: the service base address, a temporary audio file name and a fallback
 * error message.
 */
package com.garreno.readability.ui.tts.core.constants;

public class TTSConstants {
    public static final String baseURL = "https://texttospeech.googleapis.com/";
    public static final String fileName = "ttsTempAudioFile.mp3";
    public static final String universalErrorMessage = "Something went wrong.";
}
