package com.mimevio.app.capture

/**
 * Snapshot of the most recent signal and location reading.
 */
data class CaptureSnapshot(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float?,
    val plmn: String,
    val rat: String,
    val ratDisplay: String,
    val rsrpDbm: Int?,
    val rsrqDb: Int?,
    val sinrDb: Double?,
    val sinrLabel: String,
    val cellIdDisplay: String?,
    val updatedAtEpochMs: Long,

    // Optional radio details; null when unavailable.
    val bandLabel: String? = null,
    val channel: Int? = null,
    val bandwidthKhz: Int? = null,
    val timingAdvance: Int? = null,
    val cqi: Int? = null,
    val neighborCells: Int = 0,
    val neighbors: List<NeighborInfo> = emptyList(),

    /** Where lat/lon came from; defaults to "gps". */
    val locationSource: String = "gps"
)
