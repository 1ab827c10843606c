/*
 * Defines five signal quality levels, each pairing a display label with a fully opaque ARGB color
 * for rendering.
 */
package com.mimevio.app.ui

import androidx.compose.ui.graphics.Color

internal enum class SignalQuality(val label: String, val color: Color) {
    EXCELLENT("Excellent", Color(0xFF2E7D32)),
    GOOD("Good", Color(0xFF558B2F)),
    FAIR("Fair", Color(0xFFF9A825)),
    POOR("Poor", Color(0xFFE65100)),
    NO_SIGNAL("No signal", Color(0xFF616161)),
}
