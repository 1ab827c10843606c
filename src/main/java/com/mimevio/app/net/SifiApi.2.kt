package com.mimevio.app.net

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

fun buildOkHttp(apiKey: String): OkHttpClient = buildOkHttp { apiKey }

/**
 * keyProvider runs on every request, so a changed key applies without rebuilding the client.
 */
fun buildOkHttp(keyProvider: () -> String): OkHttpClient {
    val interceptor = Interceptor { chain ->
        val req = chain.request().newBuilder()
            .header("X-API-Key", keyProvider())
            .build()
        chain.proceed(req)
    }
    return OkHttpClient.Builder()
        .addInterceptor(interceptor)
        .build()
}

fun buildRetrofit(baseUrl: String, client: OkHttpClient): Retrofit {
    val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    // Retrofit rejects a base URL without a trailing slash, so one is added when missing.
    val normalized = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

    return Retrofit.Builder()
        .baseUrl(normalized)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
}
