/*
 * Builds the app's OkHttp clients and holds the host rewrite they share. Every client starts from
 * builder, with equal connect, read and write timeouts, the host rewrite and a BASIC logger. The
 * API clients then add the fixed header interceptor, and the tracking client adds basic auth.
 */
package com.garreno.readability.infra.api

import com.garreno.readability.infra.preferences.PrefsConfig
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The OkHttp clients of the app's Retrofit services.
 */
object SelfSigningClientBuilder {

    /**
     * The host setting: the Java system property `readability.host`, e.g.
     * "http://127.0.0.1:43210". When it is set, every request of the app (main API, new API,
     * comprehension and chat service, uploads, customer tracking, text-to-speech) goes to that
     * scheme, host and port instead of its hard-coded host, keeping its path and query; the
     * original host travels in the X-Forwarded-Host header. The stand-in server of stubs/host
     * sets it. Unset, the code's own hosts stay. Every client goes through [hostInterceptor]
     * and the HttpURLConnection uploads through [redirect].
     */
    const val HOST_PROPERTY = "readability.host"

    @JvmStatic
    fun redirect(url: HttpUrl): HttpUrl {
        // An unset or unparsable property keeps the URL as it is. The property is read on each
        // call, so a change applies to the next request.
        val host = System.getProperty(HOST_PROPERTY)?.toHttpUrlOrNull() ?: return url
        // Only scheme, host and port change: a request for /books?page=2 keeps that path and
        // query.
        return url.newBuilder().scheme(host.scheme).host(host.host).port(host.port).build()
    }

    @JvmStatic
    fun redirect(url: String): String = url.toHttpUrlOrNull()?.let { redirect(it).toString() } ?: url

    @JvmField
    val hostInterceptor = Interceptor { chain ->
        val request = chain.request()
        val url = redirect(request.url)
        // An unchanged URL sends the original request as it was, without X-Forwarded-Host.
        if (url == request.url) chain.proceed(request)
        else chain.proceed(
            request.newBuilder().url(url).header("X-Forwarded-Host", request.url.host).build()
        )
    }

    /**
     * The headers every call of the app's own API carries; the services declare none, and the
     * "…/Me" paths name no user.
     */
    private val authHeaders = Interceptor { chain ->
        chain.proceed(
            chain.request().newBuilder()
                .header("authorization", "DroidAuth")
                .header("token", PrefsConfig.getString("UserToken"))
                .header("userid", PrefsConfig.getLong("UserId").toString())
                .header("appmode", "pro")
                .header("appversion", "4.3.8.0")
                .header("keensdkhash", PrefsConfig.getString("comprehension"))
                .build()
        )
    }

    /**
     * Interceptors run in the order added, so the logger sees the rewritten URL and the caller's
     * interceptors run after both.
     */
    private fun builder(timeoutSeconds: Long): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .addInterceptor(hostInterceptor)
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })

    /**
     * The header interceptor reads the token and user id from preferences on every request, so a
     * new login needs no new client.
     */
    @JvmStatic
    fun createClient(): OkHttpClient = builder(30).addInterceptor(authHeaders).build()

    /**
     * The chat and speech-to-text calls wait for the model's answer, hence the longer timeouts.
     */
    @JvmStatic
    fun createChatClient(): OkHttpClient = builder(90).addInterceptor(authHeaders).build()

    /**
     * customer.io's tracking API takes basic auth of the site id and API key.
     */
    @JvmStatic
    fun createCustomerTrackClient(): OkHttpClient = builder(30).addInterceptor { chain ->
        chain.proceed(
            chain.request().newBuilder()
                .header("Authorization", Credentials.basic("CUSTOMER_IO_SITE_ID", "CUSTOMER_IO_API_KEY"))
                .build()
        )
    }.build()
}
