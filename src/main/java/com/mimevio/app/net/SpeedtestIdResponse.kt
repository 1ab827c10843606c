package com.mimevio.app.net

import com.squareup.moshi.Json

/**
 * The id the server gives a stored speed test report.
 */
data class SpeedtestIdResponse(
    @Json(name = "id") val id: String,
)
