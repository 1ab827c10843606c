/*
 * Holds four quality-bucket percentages mapped to snake_case JSON keys.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class QualitySummary(
    @Json(name = "good_pct") val goodPct: Float,
    @Json(name = "fair_pct") val fairPct: Float,
    @Json(name = "poor_pct") val poorPct: Float,
    @Json(name = "no_data_pct") val noDataPct: Float,
)
