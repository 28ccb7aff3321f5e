/*
 * Sent as the request's voice object with two strings, stored as given. Gson's default settings
 * leave out a null field.
 */
package com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio;

/**
 * The voice of a synthesize request. Field names are the JSON keys Gson writes.
 */
public class Voice {
    private String languageCode;
    private String name;

    public Voice(String languageCode, String name) {
        this.languageCode = languageCode;
        this.name = name;
    }
}
