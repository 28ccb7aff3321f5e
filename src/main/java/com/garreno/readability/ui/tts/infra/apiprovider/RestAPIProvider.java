/*
 * Lazily builds and caches a single Retrofit client for the RestAPIs interface, pointed at the
 * Google Text-to-Speech host. getRestAPIInstance returns the instance held in the nested holder
 * class and calls generateNewRestAPI only while that field is still null. The client limits
 * concurrent requests, uses long timeouts and parses JSON leniently.
 */
package com.garreno.readability.ui.tts.infra.apiprovider;

import com.garreno.readability.infra.api.SelfSigningClientBuilder;
import android.os.Handler;
import android.os.Looper;

import com.garreno.readability.ui.tts.infra.apidefinations.RestAPIs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestAPIProvider {

    public static RestAPIs getRestAPIInstance() {

        // The first call builds the client, and later calls reuse the cached proxy.
        if(RetrofitInitiator.restAPI==null) {
            RetrofitInitiator.generateNewRestAPI();
        }
        return RetrofitInitiator.restAPI;
    }

    private static class RetrofitInitiator {

        /**
         * Lenient parsing lets Gson accept slightly malformed JSON in responses.
         */
        private final static Gson gson = new GsonBuilder().setLenient().create();
        private static RestAPIs restAPI = null;

        public static void generateNewRestAPI() {

            Dispatcher restAPIRequestDispatcher = new Dispatcher();
            // At most five requests run at once, and any further enqueued calls wait in the
            // dispatcher's queue.
            restAPIRequestDispatcher.setMaxRequests(5);

            // Every request passes through the shared host interceptor before it is sent.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .dispatcher(restAPIRequestDispatcher)
                    .addInterceptor(SelfSigningClientBuilder.hostInterceptor)
                    .build();


            Retrofit restAPIClient = new Retrofit.Builder()
                    .baseUrl("https://texttospeech.googleapis.com/")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(httpClient)
                    // Callers touch views and LiveData: responses come on the main thread, as Retrofit
                    // does on a device (off one, it would call back on OkHttp's threads).
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();

            // Stores the proxy in the field that getRestAPIInstance reads.
            restAPI = restAPIClient.create(RestAPIs.class);

        }
    }
}
