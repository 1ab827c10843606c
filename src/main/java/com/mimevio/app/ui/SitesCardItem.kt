/*
 * Wraps the nearby-sites body in a full-width card with 16 dp rounded corners, for use as one item
 * of a lazy list. The three state holders are passed through unchanged, so the card reflects
 * whatever the caller writes to them.
 */
package com.mimevio.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimevio.app.data.HistoryEntity
import com.mimevio.app.net.SiteFeature

internal class SitesCardItem(
    private val sitesLoading: MutableState<Boolean>,
    private val entries: MutableState<List<HistoryEntity>>,
    private val sites: MutableState<List<SiteFeature>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
        ) {
            // A new body object is built on each recomposition; it keeps only references to the
            // shared state.
            SitesCardBody(
                sitesLoading = sitesLoading,
                entries = entries,
                sites = sites,
            ).Content()
        }
    }
}
