/*
 * Retrofit interface for the two text-to-speech endpoints, both authenticated by an API key sent
 * in the X-Goog-Api-Key header.
 */
package com.garreno.readability.ui.tts.infra.apidefinations;

import com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio.TTSAudioRequestModel;
import com.garreno.readability.ui.tts.core.models.responsemodels.TTSAudioResponseModel;
import com.garreno.readability.ui.tts.core.models.responsemodels.voices.VoicesResponseModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RestAPIs {

    /**
     * Lists voices filtered by the languageCode query parameter; GetVoicesHelper always passes
     * "en".
     */
    @GET("v1/voices")
    Call<VoicesResponseModel> getVoices(
            @Header("X-Goog-Api-Key") String apiKey,
            @Query("languageCode") String languageCode
    );

    /**
     * Sends the synthesis request model as the request body to the v1beta1 path.
     */
    @POST("v1beta1/text:synthesize")
    Call<TTSAudioResponseModel> postRequest(
            @Header("X-Goog-Api-Key") String apiKey,
            @Body TTSAudioRequestModel body
    );
}
