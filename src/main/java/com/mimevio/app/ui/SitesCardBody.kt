/*
 * Draws the body of the nearby-sites card: a title and subtitle, then a progress bar while sites
 * load, or otherwise up to five sites nearest the first history entry. The shared MutableState
 * holders are read during composition, so writing to any of them recomposes this body.
 */
package com.mimevio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimevio.app.data.HistoryEntity
import com.mimevio.app.net.SiteFeature

internal class SitesCardBody(
    private val sitesLoading: MutableState<Boolean>,
    private val entries: MutableState<List<HistoryEntity>>,
    private val sites: MutableState<List<SiteFeature>>,
) {
    @Composable
    fun Content() {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Predicted Nearby Sites",
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                "Estimated tower locations from crowdsourced data",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
            if (sitesLoading.value) {
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                // The first history entry supplies the reference point; with no entries both
                // values are null, the comparator treats all sites as equal, and the stable sort
                // keeps the list's own order.
                val refLat = entries.value.firstOrNull()?.lat
                val refLon = entries.value.firstOrNull()?.lon
                // Sorting nearest-first before take(5) keeps only the five closest sites; fewer
                // sites give fewer rows, and an empty list leaves just the headings.
                sites.value.sortedWith(SiteDistanceComparator(refLat, refLon)).take(5).forEach { s ->
                    Spacer(Modifier.height(6.dp))
                    SiteRow(s, refLat, refLon)
                }
            }
        }
    }
}
