/*
 * Moshi-mapped request body that sends call sessions together with a device install id and a
 * client batch id.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class CallSessionBatchPayload(
    @Json(name = "device_install_id") val deviceInstallId: String,
    @Json(name = "client_batch_id") val clientBatchId: String,
    @Json(name = "sessions") val sessions: List<CallSessionJson>,
)
