package com.mimevio.app.capture

/**
 * One point of the session trail: where a reading was taken and its RSRP, operator and RAT, as the
 * map, the sparkline and the stats read them. Points restored from storage carry the same fields.
 */
data class TrailPoint(
    val lat: Double,
    val lon: Double,
    val rsrpDbm: Int?,
    val plmn: String?,
    val rat: String?,
)
