/*
 * Moshi maps one cell observation to snake_case JSON; plmn and rat are required, while pci,
 * earfcn, nr_arfcn, tac and rsrp_dbm may each be null.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class CellObservationJson(
    @Json(name = "plmn") val plmn: String,
    @Json(name = "rat") val rat: String,
    @Json(name = "pci") val pci: Int?,
    @Json(name = "earfcn") val earfcn: Int?,
    @Json(name = "nr_arfcn") val nrArfcn: Int?,
    @Json(name = "tac") val tac: Int?,
    @Json(name = "rsrp_dbm") val rsrpDbm: Double?,
)
