/*
 * Moshi-decoded locate result in which source is required, while the coordinates, the accuracy and
 * the cell and match counts are nullable.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class LocateResponse(
    @Json(name = "lat") val lat: Double?,
    @Json(name = "lon") val lon: Double?,
    @Json(name = "accuracy_m") val accuracyM: Double?,
    @Json(name = "source") val source: String,
    @Json(name = "cell_count") val cellCount: Int?,
    @Json(name = "match_count") val matchCount: Int?,
)
