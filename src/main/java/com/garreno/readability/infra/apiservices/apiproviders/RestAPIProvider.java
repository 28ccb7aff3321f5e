/*
 * Hands out one shared RestAPIs instance, built lazily on first use. The Retrofit setup uses a
 * Gson with a fixed date pattern and the client from SelfSigningClientBuilder2. clearRetrofit
 * drops the instance so the next getRestAPIInstance call builds a fresh one.
 */
package com.garreno.readability.infra.apiservices.apiproviders;

import com.garreno.readability.infra.apiservices.SelfSigningClientBuilder2;
import com.garreno.readability.infra.apiservices.apidefinations.RestAPIs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestAPIProvider {

    /**
     * Dates are read as year-month-day, a literal T, then hours-minutes-seconds and a numeric zone
     * offset.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

    public static RestAPIs getRestAPIInstance() {
        if (RetrofitInitiator.restAPI == null) {
            RetrofitInitiator.generateNewRestAPI();
        }
        return RetrofitInitiator.restAPI;
    }

    public static void clearRetrofit() {
        RetrofitInitiator.restAPI = null;
    }

    private static class RetrofitInitiator {

        private static RestAPIs restAPI;

        private static void generateNewRestAPI() {
            restAPI = new Retrofit.Builder()
                    .baseUrl("https://api.uploads.example/homeselfe.svc/")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(SelfSigningClientBuilder2.createClient())
                    .build()
                    .create(RestAPIs.class);
        }
    }
}
