package com.mimevio.app.capture

/**
 * One non-serving LTE / NR cell the modem reported, as the neighbor list shows it. Values the
 * modem left unset are null.
 */
data class NeighborInfo(
    val rat: String,
    val pci: Int?,
    val bandLabel: String?,
    val rsrpDbm: Int?,
    val plmn: String?,
)
