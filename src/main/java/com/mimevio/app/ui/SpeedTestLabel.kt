/*
 * Picks a row label's text from a single SpeedUi value; as a RowScope extension it can only be
 * called inside a row.
 */
package com.mimevio.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class SpeedTestLabel(
    private val speedUi: SpeedUi,
) {
    @Composable
    fun RowScope.Content() {
        // Only the Running state changes the label. Every other state shows "Speed test".
        Text(
            if (speedUi is SpeedUi.Running) "Testing…" else "Speed test",
        )
    }
}
