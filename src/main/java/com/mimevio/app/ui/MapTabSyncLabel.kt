/*
 * Renders sync text with the pending count in parentheses, such as "Sync (3)".
 */
package com.mimevio.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SyncLabel(pendingCount: Long) = Text("Sync ($pendingCount)")
