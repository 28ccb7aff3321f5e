/*
 * Sends one synthesis request. The constructor stores the request model in the inherited body
 * field, getRestAPICall reads the TTS_KEY meta-data key and posts that body, and parseResponse
 * returns the response unchanged.
 */
package com.garreno.readability.ui.tts.infra.apihelpers.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garreno.readability.ui.tts.core.callbacks.RestApiCallback;
import com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio.TTSAudioRequestModel;
import com.garreno.readability.ui.tts.core.models.responsemodels.TTSAudioResponseModel;
import com.garreno.readability.ui.tts.infra.apidefinations.RestAPIs;
import com.garreno.readability.ui.tts.infra.apihelpers.BaseAPIHelper;

import retrofit2.Call;

public class TTSConverterHelper extends BaseAPIHelper<TTSAudioResponseModel> {


    /***
     * @param body       it will add parameter to post request
     */
    public TTSConverterHelper(Context context, int retryCount, RestApiCallback<TTSAudioResponseModel> callback, TTSAudioRequestModel body) {
        // The three-argument super constructor leaves body unset, so it is assigned right after,
        // before prepareApiRequest can log or send it.
        super(context, retryCount, callback);
        super.body = body;
    }

    @Override
    protected Call<TTSAudioResponseModel> getRestAPICall(RestAPIs restAPIs) {
        try {
            String key = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("TTS_KEY");
            // The cast holds because the constructor stores a TTSAudioRequestModel; body is
            // protected, so another value put there would throw ClassCastException, which
            // prepareApiRequest reports as a failure.
            return restAPIs.postRequest(key, (TTSAudioRequestModel) super.body);
        } catch (PackageManager.NameNotFoundException e) {
            // As in the voices helper, this reaches the callback as a failure without any retry.
            throw new RuntimeException(e);
        }

    }

    @Override
    protected TTSAudioResponseModel parseResponse(TTSAudioResponseModel baseResponseModel) {
        return baseResponseModel;
    }


}
