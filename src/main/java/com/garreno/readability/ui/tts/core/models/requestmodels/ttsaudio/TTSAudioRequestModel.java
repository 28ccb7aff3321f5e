/*
 * Request body for speech synthesis that combines audio settings, an input (plain or SSML) and a
 * voice.
 */
package com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio;

import com.garreno.readability.ui.tts.core.models.requestmodels.BaseRequestModels;

public class TTSAudioRequestModel extends BaseRequestModels {
    private AudioConfig audioConfig;
    private BaseInput input;
    private Voice voice;
    private String enableTimePointing;

    public TTSAudioRequestModel(AudioConfig audioConfig, BaseInput input, Voice voice) {
        this.audioConfig = audioConfig;
        this.input = input;
        this.voice = voice;
        // Set to SSML_MARK for every request, whatever the input type.
        enableTimePointing = "SSML_MARK";
    }

}
