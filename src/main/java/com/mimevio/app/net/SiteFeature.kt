/*
 * Moshi model pairing one feature's geometry with its properties object.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class SiteFeature(
    @Json(name = "geometry") val geometry: SiteGeometry,
    @Json(name = "properties") val properties: SiteFeatureProperties,
)
