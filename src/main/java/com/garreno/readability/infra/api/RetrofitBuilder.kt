/*
 * Lazily builds one shared Retrofit instance with a Gson converter and the client from
 * SelfSigningClientBuilder, and creates the single ApiService proxy from it the first time it is
 * accessed.
 */
package com.garreno.readability.infra.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitBuilder {

    private val retrofitBuilder: Retrofit.Builder by lazy {
        Retrofit.Builder().baseUrl("https://api.app.example/homeselfe.svc/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(SelfSigningClientBuilder.createClient())
    }

    val apiService: ApiService by lazy {
        retrofitBuilder.build().create(ApiService::class.java)
    }
}
