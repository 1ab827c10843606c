/*
 * One device's history: count, optional QualitySummary and HistoryItem list, all mapped by Moshi.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class HistoryResponse(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "count") val count: Int,
    @Json(name = "quality_summary") val qualitySummary: QualitySummary?,
    @Json(name = "items") val items: List<HistoryItem>,
)
