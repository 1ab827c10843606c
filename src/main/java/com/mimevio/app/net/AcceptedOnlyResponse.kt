/*
 * Moshi-mapped response body holding only the integer "accepted" count.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class AcceptedOnlyResponse(
    @Json(name = "accepted") val accepted: Int,
)
