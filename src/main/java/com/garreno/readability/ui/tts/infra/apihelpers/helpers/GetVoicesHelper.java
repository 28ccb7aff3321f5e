/*
 * Fetches the English voice list. getRestAPICall reads the API key from the app's TTS_KEY manifest
 * meta-data and builds the GET call, and parseResponse passes the body through unchanged.
 * BaseAPIHelper drives the call, its retries and the callbacks.
 */
package com.garreno.readability.ui.tts.infra.apihelpers.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garreno.readability.ui.tts.core.callbacks.RestApiCallback;
import com.garreno.readability.ui.tts.core.models.responsemodels.voices.VoicesResponseModel;
import com.garreno.readability.ui.tts.infra.apidefinations.RestAPIs;
import com.garreno.readability.ui.tts.infra.apihelpers.BaseAPIHelper;

import retrofit2.Call;

public class GetVoicesHelper extends BaseAPIHelper<VoicesResponseModel> {


    public GetVoicesHelper(Context context, int retryCount, RestApiCallback<VoicesResponseModel> callback) {
        super(context, retryCount, callback);
    }

    @Override
    protected Call<VoicesResponseModel> getRestAPICall(RestAPIs restAPIs) {
        try {
            // The key is read on each call. If the app has no meta-data bundle, getString on null
            // throws, and prepareApiRequest catches that and reports a failure.
            String key = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("TTS_KEY");
            return restAPIs.getVoices(key, "en");
        } catch (PackageManager.NameNotFoundException e) {
            // Wrapped as unchecked to keep the override's signature. prepareApiRequest catches it
            // and passes a null call, so no retry happens.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected VoicesResponseModel parseResponse(VoicesResponseModel baseResponseModel) {
        return baseResponseModel;
    }


}
