/*
 * Fetches the cell sites of the last seven days around the most recent history point, publishes
 * them into Compose state and clears the loading flag when done.
 */
package com.mimevio.app.ui

import androidx.compose.runtime.MutableState
import com.mimevio.app.data.HistoryEntity
import com.mimevio.app.net.SifiApi
import com.mimevio.app.net.SiteFeature
import com.mimevio.app.net.SitesResponse
import retrofit2.Response
import java.time.Instant

internal suspend fun loadHistorySites(
    recent: HistoryEntity,
    api: SifiApi,
    sites: MutableState<List<SiteFeature>>,
    sitesLoading: MutableState<Boolean>
) {
    // Failures are ignored; the loading flag is cleared either way.
    runCatching {
        // The box spans 0.15 degrees either side of the point, minimum corner first, so lat 50 and
        // lon 10 give "9.85,49.85,10.15,50.15".
        val bbox = "${recent.lon - 0.15},${recent.lat - 0.15},${recent.lon + 0.15},${recent.lat + 0.15}"
        val until: String = Instant.now().toString()
        val since: String = Instant.now().minusSeconds(604800L).toString()
        val r: Response<SitesResponse> = api.sites(bbox, since, until, recent.plmn)
        if (r.isSuccessful) {
            // A null body yields an empty list, and an unsuccessful response leaves the previous
            // sites in place.
            sites.value = r.body()?.features.orEmpty()
        }
    }
    sitesLoading.value = false
}
