/*
 * Adds a pitch to the audio settings. The two-argument constructor sets pitch to -1.2, and the
 * three-argument one takes it from the caller.
 */
package com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio;

public class AudioConfigWithPitch extends AudioConfig{
    private double pitch;

    public AudioConfigWithPitch(String audioEncoding, double speaking_rate) {
        super(audioEncoding, speaking_rate);
        pitch = -1.2;
    }

    public AudioConfigWithPitch(String audioEncoding, double speaking_rate, double pitch) {
        super(audioEncoding, speaking_rate);
        this.pitch = pitch;
    }
}
