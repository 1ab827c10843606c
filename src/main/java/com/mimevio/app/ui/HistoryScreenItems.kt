/*
 * Emits the items into the given scope from the values the three MutableStates hold at that
 * moment, so each rebuild reflects their current contents.
 */
package com.mimevio.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.mimevio.app.data.HistoryEntity
import com.mimevio.app.net.SiteFeature

/**
 * The History list: the summary card, the predicted sites card while sites load or exist, then
 * one row per saved sample.
 */
internal fun historyScreenItems(
    deviceId: String,
    good: Int,
    fair: Int,
    poor: Int,
    total: Int,
    context: Context,
    entries: MutableState<List<HistoryEntity>>,
    sites: MutableState<List<SiteFeature>>,
    sitesLoading: MutableState<Boolean>,
    lazyListScope: LazyListScope,
) {
    lazyListScope.item { HistoryScreenItem(deviceId, good, fair, poor, total, context, entries) }
    // The sites card is left out only when there are no sites and none are loading.
    if (sites.value.isNotEmpty() || sitesLoading.value) {
        lazyListScope.item { with(SitesCardItem(sitesLoading, entries, sites)) { Content() } }
    }
    // The row content reads from this captured list, so index and list agree within one build.
    val items = entries.value
    lazyListScope.items(items.size, contentType = ItemContentTypeAt(DefaultItemContentType, items)) { index ->
        with(HistoryItemContent(items)) { Item(index) }
    }
}
