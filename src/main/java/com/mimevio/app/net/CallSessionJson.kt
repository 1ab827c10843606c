/*
 * Moshi maps one call session to JSON with snake_case keys, sending the start and end times and
 * the direction as plain strings and the duration as whole milliseconds in an Int.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class CallSessionJson(
    @Json(name = "started_at") val startedAt: String,
    @Json(name = "ended_at") val endedAt: String,
    @Json(name = "duration_ms") val durationMs: Int,
    @Json(name = "plmn") val plmn: String,
    @Json(name = "direction") val direction: String,
    @Json(name = "was_connected") val wasConnected: Boolean,
    @Json(name = "drop_heuristic") val dropHeuristic: Boolean,
)
