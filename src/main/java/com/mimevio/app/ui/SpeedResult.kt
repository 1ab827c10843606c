/*
 * Carries dl and ul values together with a ping that may be null.
 */
package com.mimevio.app.ui

internal data class SpeedResult(
    val dl: Double,
    val ul: Double,
    val ping: Long?,
)
