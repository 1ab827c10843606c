/*
 * Moshi model of a feature's coordinate list; its length is not checked here.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class SiteGeometry(
    // GeoJSON: [lon, lat]
    @Json(name = "coordinates") val coordinates: List<Double>,
)
