/*
 * Groups samples under one install id, client batch id and capture time for serialization as a
 * single JSON batch.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class MeasurementBatchPayload(
    @Json(name = "device_install_id") val deviceInstallId: String,
    @Json(name = "client_batch_id") val clientBatchId: String,
    @Json(name = "app_version") val appVersion: String?,
    @Json(name = "captured_at_client") val capturedAtClient: String,
    @Json(name = "samples") val samples: List<MeasurementSamplePayload>,
)
