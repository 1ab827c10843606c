/*
 * Picks the capture button text: "Stop" while a capture snapshot is present, "Start" when it is
 * null.
 */
package com.mimevio.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mimevio.app.capture.CaptureSnapshot

@Composable
private fun RowScope.StartStopLabel(snapshot: CaptureSnapshot?) =
    Text(if (snapshot != null) "Stop" else "Start")
