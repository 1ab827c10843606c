/*
 * Moshi-mapped reply pairing a device token with a device install id.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class DeviceRegisterResponse(
    @Json(name = "device_token") val deviceToken: String,
    @Json(name = "device_install_id") val deviceInstallId: String,
)
