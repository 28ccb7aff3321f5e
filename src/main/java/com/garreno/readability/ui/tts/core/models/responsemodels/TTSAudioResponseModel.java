/*
 * Filled by Gson from the reply. getTimePoints never returns null: when the JSON sets timepoints
 * to null, it hands out a fresh empty list that is not stored.
 */
package com.garreno.readability.ui.tts.core.models.responsemodels;

import java.util.ArrayList;

/**
 * The synthesize reply: base64 audio and the times at which the SSML marks are spoken.
 */
public class TTSAudioResponseModel extends BaseResponseModel {
    private String audioContent;
    private ArrayList<TimePoint> timepoints = new ArrayList<>(0);

    public String getAudioContent() {
        return audioContent;
    }

    public ArrayList<TimePoint> getTimePoints() {
        return timepoints == null ? new ArrayList<>(0) : timepoints;
    }
}
