/*
 * Moshi body carrying the install id and an optional app version.
 */
package com.mimevio.app.net

import com.squareup.moshi.Json

data class DeviceRegisterRequest(
    @Json(name = "device_install_id") val deviceInstallId: String,
    @Json(name = "app_version") val appVersion: String?,
)
