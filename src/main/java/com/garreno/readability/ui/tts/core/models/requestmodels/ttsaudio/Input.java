/*
 * Plain-text input variant that holds the text unchanged.
 */
package com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio;

public class Input extends BaseInput{
    private String text;

    public Input(String text) {
        this.text = text;
    }
}
