/*
 * Models speed test UI state as idle, running a named phase, done with rates, or failed with a
 * message.
 */
package com.mimevio.app.ui

sealed interface SpeedUi {
    data object Idle : SpeedUi
    data class Running(val phase: String) : SpeedUi
    data class Done(val dlMbps: Double, val ulMbps: Double, val pingMs: Long?) : SpeedUi
    data class Failed(val message: String) : SpeedUi
}
