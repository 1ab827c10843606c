/*
 * Moshi request body wrapping the list of cell observations to locate.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class LocateRequest(
    @Json(name = "cells") val cells: List<CellObservationJson>,
)
