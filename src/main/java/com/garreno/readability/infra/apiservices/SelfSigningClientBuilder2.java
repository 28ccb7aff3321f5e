/*
 * Makes a new OkHttp client on each call, with 60-second connect, read and write timeouts. The
 * shared host rewrite is its only interceptor, so it logs nothing and adds no headers.
 */
package com.garreno.readability.infra.apiservices;

import com.garreno.readability.infra.api.SelfSigningClientBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The client of the readers' REST API (RestAPIs); its calls pass their headers through
 * {@code @HeaderMap}, so this client adds none. Requests follow the host setting of
 * {@link SelfSigningClientBuilder#HOST_PROPERTY}.
 */
public class SelfSigningClientBuilder2 {

    public static OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(SelfSigningClientBuilder.hostInterceptor)
                .build();
    }
}
