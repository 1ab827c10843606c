/*
 * Packs the History list's inputs into a function of LazyListScope, so the list can take it as its
 * content. deviceId and the counts are fixed at construction. The MutableState fields are read on
 * each invocation, so entries and sites are current whenever the list rebuilds.
 */
package com.mimevio.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.mimevio.app.data.HistoryEntity
import com.mimevio.app.net.SiteFeature

/**
 * Holds the History screen's counts and state so it can serve as a LazyListScope content block.
 * Each invocation rebuilds the list items through historyScreenItems.
 */
internal class HistoryListContent(
    private val deviceId: String,
    private val good: Int,
    private val fair: Int,
    private val poor: Int,
    private val total: Int,
    private val context: Context,
    private val entries: MutableState<List<HistoryEntity>>,
    private val sites: MutableState<List<SiteFeature>>,
    private val sitesLoading: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        historyScreenItems(deviceId, good, fair, poor, total, context, entries, sites, sitesLoading, lazyListScope)
    }
}
