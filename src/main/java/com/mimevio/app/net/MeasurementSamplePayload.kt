/*
 * Holds one measurement sample in the JSON shape Moshi reads and writes, with each @Json name
 * setting its snake_case key. The lte and nr properties nest per-technology signal objects.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

/**
 * Only locationSource (default "gps") and the three speedtest fields (default null) can be
 * omitted. Every other property must be passed, even the nullable ones.
 */
data class MeasurementSamplePayload(
    @Json(name = "recorded_at")
    val recordedAt: String,
    @Json(name = "lat")
    val lat: Double,
    @Json(name = "lon")
    val lon: Double,
    @Json(name = "location_accuracy_m")
    val locationAccuracyM: Double?,
    @Json(name = "altitude_m")
    val altitudeM: Double?,
    @Json(name = "plmn")
    val plmn: String,
    @Json(name = "rat")
    val rat: String,
    @Json(name = "registered")
    val registered: Boolean?,
    @Json(name = "lte")
    val lte: LteInfoJson?,
    @Json(name = "nr")
    val nr: NrInfoJson?,
    @Json(name = "location_source")
    val locationSource: String = "gps",
    // ── Speedtest results (optional, null by default) ────
    @Json(name = "user_dl_kbps")
    val userDlKbps: Double? = null,
    @Json(name = "user_ul_kbps")
    val userUlKbps: Double? = null,
    @Json(name = "latency_ms")
    val latencyMs: Double? = null,
)
