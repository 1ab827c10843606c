/*
 * Moshi model of feature properties; only cell_key and median_lte_rsrp_dbm accept JSON null.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class SiteFeatureProperties(
    @Json(name = "plmn") val plmn: String,
    @Json(name = "rat") val rat: String,
    @Json(name = "cell_key") val cellKey: Long?,
    @Json(name = "n") val n: Int,
    @Json(name = "median_lte_rsrp_dbm") val medianRsrpDbm: Double?,
)
