/*
 * Maps a batch reply's accepted count and batch id from JSON.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class MeasurementBatchResponse(
    @Json(name = "accepted") val accepted: Int,
    @Json(name = "batch_id") val batchId: String,
)
