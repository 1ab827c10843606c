package com.mimevio.app.data

/**
 * Signal readings are nullable for when they are absent; recordedAtMs defaults to construction
 * time.
 */
data class TrailPointEntity(
    val id: Long = 0,
    val sessionId: String,
    val lat: Double,
    val lon: Double,
    val rsrpDbm: Int?,
    val rsrqDb: Int?,
    val sinrDb: Double?,
    val rat: String,
    val plmn: String,
    val recordedAtMs: Long = System.currentTimeMillis(),
) {
    companion object {
        const val RETAIN_DAYS = 30L
    }
}
