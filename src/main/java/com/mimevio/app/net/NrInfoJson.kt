/*
 * Carries NR signal readings that nest under a sample's "nr" key. Every field is nullable, so
 * unreported readings serialize as null or are left out.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

/**
 * Only band has a default (null). The other seven fields must be given explicitly.
 */
data class NrInfoJson(
    @Json(name = "ss_rsrp_dbm")
    val ssRsrpDbm: Double?,
    @Json(name = "ss_rsrq_db")
    val ssRsrqDb: Double?,
    @Json(name = "ss_sinr_db")
    val ssSinrDb: Double?,
    @Json(name = "nr_arfcn")
    val nrArfcn: Int?,
    @Json(name = "pci")
    val pci: Int?,
    @Json(name = "nci")
    val nci: Long?,
    @Json(name = "tac")
    val tac: Int?,
    @Json(name = "band")
    val band: Int? = null,
)
