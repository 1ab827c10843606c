/*
 * Describes a speed test report serialized through Moshi, with each property mapped to a
 * snake_case JSON key. Location may be null, and serverRegion, connectionType and isp default to
 * null when omitted. The timing and throughput fields match SpeedTester.Result's types.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class SpeedtestReportPayload(
    @Json(name = "device_install_id") val deviceInstallId: String,
    @Json(name = "started_at") val startedAt: String,
    @Json(name = "duration_ms") val durationMs: Int,
    @Json(name = "download_bps") val downloadBps: Double,
    @Json(name = "upload_bps") val uploadBps: Double,
    @Json(name = "plmn") val plmn: String,
    @Json(name = "rat") val rat: String,
    @Json(name = "lat") val lat: Double?,
    @Json(name = "lon") val lon: Double?,
    @Json(name = "server_region") val serverRegion: String? = null,
    @Json(name = "connection_type") val connectionType: String? = null,
    @Json(name = "isp") val isp: String? = null,
)
