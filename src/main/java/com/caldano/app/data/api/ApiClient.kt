package com.caldano.app.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object ApiClient {
    /**
     * Retrofit rejects a base URL that does not end in a slash. The system property
     * caldano.api.url points a run at another server.
     */
    private val BASE_URL = System.getProperty("caldano.api.url") ?: "https://anikotoapi.site/"

    // 30s connect/read/write timeouts
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Created on first use and shares okHttpClient, so its 30s timeouts apply to every call.
     */
    val anikotoApi: AnikotoApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AnikotoApi::class.java)
    }
}
