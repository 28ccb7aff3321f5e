/*
 * Static entry points that start a request. Each builds a new helper and calls prepareApiRequest,
 * which enqueues the call asynchronously and reports through the callback. Because a helper serves
 * one request, retry counts never carry over between calls.
 */
package com.garreno.readability.ui.tts.infra.apihelperinitiator;

import android.content.Context;

import com.garreno.readability.ui.tts.core.callbacks.RestApiCallback;
import com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio.TTSAudioRequestModel;
import com.garreno.readability.ui.tts.core.models.responsemodels.TTSAudioResponseModel;
import com.garreno.readability.ui.tts.core.models.responsemodels.voices.VoicesResponseModel;
import com.garreno.readability.ui.tts.infra.apihelpers.helpers.GetVoicesHelper;
import com.garreno.readability.ui.tts.infra.apihelpers.helpers.TTSConverterHelper;

public class APIHelperInitiator {

    public static void getVoices(
            Context context,
            int retryCount,
            RestApiCallback<VoicesResponseModel> callback
    ) {
        // retryCount acts as the retry limit and the helper clamps it to 0..3, so 5 gives three
        // retries, four attempts in all.
        new GetVoicesHelper(context, retryCount, callback).prepareApiRequest();
    }

    public static void convertTextToSpeech(
            Context context,
            int retryCount,
            RestApiCallback<TTSAudioResponseModel> callback,
            TTSAudioRequestModel body
    ) {
        // The body is stored before prepareApiRequest runs, because that method logs it and
        // getRestAPICall sends it.
        new TTSConverterHelper(context, retryCount, callback, body).prepareApiRequest();
    }

}
