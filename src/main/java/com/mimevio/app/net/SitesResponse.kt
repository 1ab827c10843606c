/*
 * Top-level Moshi model decoding the response's features array into SiteFeature objects.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class SitesResponse(
    @Json(name = "features") val features: List<SiteFeature>,
)
