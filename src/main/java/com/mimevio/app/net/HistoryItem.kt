/*
 * Moshi decodes one history entry from snake_case keys; timestamp, coordinates, rat, plmn and
 * location source are non-null, while accuracy, rsrp, snr and registered may be null.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class HistoryItem(
    @Json(name = "id") val id: String,
    @Json(name = "recorded_at") val recordedAt: String,
    @Json(name = "lat") val lat: Double,
    @Json(name = "lon") val lon: Double,
    @Json(name = "accuracy_m") val accuracyM: Double?,
    @Json(name = "rat") val rat: String,
    @Json(name = "plmn") val plmn: String,
    @Json(name = "rsrp_dbm") val rsrpDbm: Double?,
    @Json(name = "snr_db") val snrDb: Double?,
    @Json(name = "registered") val registered: Boolean?,
    @Json(name = "location_source") val locationSource: String,
)
