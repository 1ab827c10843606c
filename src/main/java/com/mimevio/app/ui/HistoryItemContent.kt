/*
 * Renders one history list entry by fetching the item at the given index and passing it to
 * HistoryRow.
 */
package com.mimevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mimevio.app.data.HistoryEntity

internal class HistoryItemContent(
    private val items: List<HistoryEntity>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val item = items[index]
        HistoryRow(item)
    }
}
