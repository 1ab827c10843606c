/*
 * Declares the Retrofit endpoints for device registration, batch uploads, locate, and history and
 * aggregate queries, plus factories that wire them up. buildOkHttp adds an interceptor that puts
 * an X-API-Key header on every request. buildRetrofit pairs that client with a Moshi converter for
 * the payload classes, so the client must be built first and passed in.
 */
package com.mimevio.app.net

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SifiApi {

    /**
     * Paths begin with "/", so Retrofit resolves them from the host root and drops any path in the
     * base URL.
     */
    @POST("/v1/devices/register")
    suspend fun registerDevice(@Body body: DeviceRegisterRequest): Response<DeviceRegisterResponse>

    @POST("/v1/speedtests")
    suspend fun postSpeedtest(@Body body: SpeedtestReportPayload): Response<SpeedtestIdResponse>

    @POST("/v1/measurements/batch")
    suspend fun postMeasurements(@Body body: MeasurementBatchPayload): Response<MeasurementBatchResponse>

    @POST("/v1/call-sessions/batch")
    suspend fun postCallSessions(@Body body: CallSessionBatchPayload): Response<AcceptedOnlyResponse>

    @POST("/v1/locate")
    suspend fun locate(@Body body: LocateRequest): Response<LocateResponse>

    @GET("/v1/history")
    suspend fun history(
        @Query("device_id") deviceId: String,
        @Query("start") start: String,
        @Query("end") end: String,
        @Query("limit") limit: Int = 500,
    ): Response<HistoryResponse>

    @GET("/v1/aggregates/sites")
    suspend fun sites(
        @Query("bbox") bbox: String,
        @Query("start") start: String,
        @Query("end") end: String,
        @Query("plmn") plmn: String? = null,
        @Query("min_samples") minSamples: Int = 15,
    ): Response<SitesResponse>
}

fun buildOkHttp(apiKey: String): OkHttpClient = buildOkHttp { apiKey }

fun buildOkHttp(keyProvider: () -> String): OkHttpClient {
    // keyProvider runs on each request, so a changed key takes effect without rebuilding the
    // client.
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

    // Retrofit rejects a base URL without a trailing slash, so a base ending in "api" becomes
    // "api/".
    val normalized = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

    return Retrofit.Builder()
        .baseUrl(normalized)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
}
