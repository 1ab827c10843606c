/*
 * Holds one LTE cell's signal readings and identifiers under snake_case JSON keys via Moshi; every
 * field is nullable.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

/**
 * The last three fields default to null, so callers may omit them.
 */
data class LteInfoJson(
    @Json(name = "rsrp_dbm") val rsrpDbm: Double?,
    @Json(name = "rsrq_db") val rsrqDb: Double?,
    @Json(name = "rssi_dbm") val rssiDbm: Double?,
    @Json(name = "rssnr_db") val rssnrDb: Double?,
    @Json(name = "cqi") val cqi: Int?,
    @Json(name = "earfcn") val earfcn: Int?,
    @Json(name = "pci") val pci: Int?,
    @Json(name = "tac") val tac: Int?,
    @Json(name = "eci") val eci: Long?,
    @Json(name = "band") val band: Int? = null,
    @Json(name = "bandwidth_khz") val bandwidthKhz: Int? = null,
    @Json(name = "timing_advance") val timingAdvance: Int? = null,
)
