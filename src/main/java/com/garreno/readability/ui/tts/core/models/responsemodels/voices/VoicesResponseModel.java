/*
 * Response of the voice listing. getVoices returns the stored list itself, which is null if the
 * response did not fill it.
 */
package com.garreno.readability.ui.tts.core.models.responsemodels.voices;

import com.garreno.readability.ui.tts.core.models.responsemodels.BaseResponseModel;

import java.util.ArrayList;

public class VoicesResponseModel extends BaseResponseModel {
    private ArrayList<Voice> voices;

    public ArrayList<Voice> getVoices() {
        return voices;
    }
}
