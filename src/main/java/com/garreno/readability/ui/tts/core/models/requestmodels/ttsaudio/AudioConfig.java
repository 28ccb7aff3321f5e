/*
 * Audio settings of a synthesis request: an encoding name and a speaking rate, stored as given
 * with no range check.
 */
package com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio;

public class AudioConfig {
    private String audioEncoding;
    private double speaking_rate;

    public AudioConfig(String audioEncoding, double speaking_rate) {
        this.audioEncoding = audioEncoding;
        this.speaking_rate = speaking_rate;
    }
}
