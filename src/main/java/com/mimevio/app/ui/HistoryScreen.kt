/*
 * Shows this device's stored measurement history as one scrolling list. The first composition
 * reads up to 500 records from the local database. Only after that read, and only if a first
 * record exists, a separate coroutine looks up sites around that record's position. Each record's
 * RSRP is bucketed by rsrpQuality. The bucket counts drive the summary card's QualityBar and
 * legend, and each record is drawn by HistoryRow. Site results are drawn by SiteRow, whose
 * distance comes from distanceM measured from the first record's coordinates.
 */
package com.mimevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimevio.app.BuildConfig
import com.mimevio.app.data.HistoryEntity
import com.mimevio.app.data.SifiDatabase
import com.mimevio.app.net.DeviceCredentials
import com.mimevio.app.net.SifiApi
import com.mimevio.app.net.SiteFeature
import com.mimevio.app.net.buildOkHttp
import com.mimevio.app.net.buildRetrofit
import com.mimevio.app.util.InstallIds
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Prints month-day and hour:minute in the device's current time zone, with no year.
 * DateTimeFormatter is immutable, so one shared instance serves every row.
 */
private val FMT = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())

/** Map RSRP (dBm) to a signal quality bucket. Returns NO_SIGNAL if null. */
private fun rsrpQuality(rsrpDbm: Double?): SignalQuality = when {
    // A null RSRP counts as no signal, never as poor.
    rsrpDbm == null -> SignalQuality.NO_SIGNAL
    // Each bound is inclusive. For example, -80 is excellent, -90 is still good, -100 is still
    // fair, and -100.5 falls through to poor.
    rsrpDbm >= -80  -> SignalQuality.EXCELLENT
    rsrpDbm >= -90  -> SignalQuality.GOOD
    rsrpDbm >= -100 -> SignalQuality.FAIR
    else            -> SignalQuality.POOR
}

/**
 * The stored value is epoch milliseconds, so it goes through Instant before formatting in FMT's
 * zone.
 */
private fun fmtTime(epochMs: Long): String =
    FMT.format(Instant.ofEpochMilli(epochMs))

/** Haversine distance in metres. */
internal fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // Mean Earth radius in metres, so the result comes out in metres.
    val R = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val sinLat = sin(dLat / 2)
    val sinLon = sin(dLon / 2)
    // The haversine term: squared half-angle sines, with the longitude part scaled by the cosines
    // of both latitudes.
    val a = sinLat * sinLat +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            (sinLon * sinLon)
    // Clamping at zero keeps sqrt from seeing a tiny negative value. Example: one degree of
    // latitude apart gives sin(0.008727)² ≈ 7.615e-5, and 2·6371000·asin(0.008727) ≈ 111,200 m.
    return 2 * R * asin(sqrt(a.coerceAtLeast(0.0)))
}

@Composable
fun HistoryScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // All screen state lives in remembered MutableState holders. Writing any of them from the
    // coroutines below triggers recomposition.
    val entries = remember { mutableStateOf<List<HistoryEntity>>(emptyList()) }
    val sites = remember { mutableStateOf<List<SiteFeature>>(emptyList()) }
    // Starts true, so the full-screen spinner shows until the first database read has finished.
    val loading = remember { mutableStateOf(true) }
    val sitesLoading = remember { mutableStateOf(false) }

    // remember makes the database handle and the API client get built once while the screen stays
    // in composition, not on every recomposition.
    val db = remember { SifiDatabase.get(ctx) }
    val api = remember {
        buildRetrofit(
            BuildConfig.API_BASE_URL,
            buildOkHttp { DeviceCredentials.currentKey(ctx) }
        ).create(SifiApi::class.java)
    }

    // Used only for the shortened device badge in the summary card.
    val installId = remember { InstallIds.deviceInstallId(ctx) }

    // Keyed on Unit, so this runs once when the screen enters composition. It does not re-run on
    // recomposition.
    LaunchedEffect(Unit) {
        loading.value = true
        entries.value = db.historyDao().recent(500)
        loading.value = false

        // Fetch sites for the most recent measurement in the background
        val latest = entries.value.firstOrNull()
        // With no records there is no position to search around. sitesLoading stays false, and the
        // nearby-sites card is never shown.
        if (latest != null) {
            sitesLoading.value = true
            // Runs as its own coroutine in the screen's scope, so the effect does not wait for the
            // network. That scope is cancelled when the screen leaves composition.
            scope.launch {
                // Queried around the position of the first loaded entry. A failed lookup is
                // ignored (site lookup is optional) and the small spinner is cleared either way.
                loadHistorySites(latest, api, sites, sitesLoading)
            }
        }
    }

    // The early return skips the whole list while the database read is pending.
    if (loading.value) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    // Summary stats for quality bar
    val goodCount = entries.value.count { rsrpQuality(it.rsrpDbm) == SignalQuality.EXCELLENT || rsrpQuality(it.rsrpDbm) == SignalQuality.GOOD }
    // Counts passed to the bar and legend. The good count merges EXCELLENT and GOOD. Records with
    // null RSRP land in no count and fill the bar's gray remainder.
    val fairCount = entries.value.count { rsrpQuality(it.rsrpDbm) == SignalQuality.FAIR }
    val poorCount = entries.value.count { rsrpQuality(it.rsrpDbm) == SignalQuality.POOR }
    // Clamped to 1 so the divisions below never divide by zero. An empty history gives 0% for
    // every bucket.
    val totalCount = entries.value.size.coerceAtLeast(1)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // ── Summary card ─────────────────────────────────────────────────────
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                ),
                shape = RoundedCornerShape(12.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        "Signal Quality — last ${entries.value.size} samples",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    QualityBar(goodCount, fairCount, poorCount, totalCount)
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // Integer division truncates. For example, 2 good out of 3 shows 66%, so
                        // the three shown percentages can sum below 100.
                        LegendDot(SignalQuality.GOOD, "Good ${(goodCount * 100 / totalCount)}%")
                        LegendDot(SignalQuality.FAIR, "Fair ${(fairCount * 100 / totalCount)}%")
                        LegendDot(SignalQuality.POOR, "Poor ${(poorCount * 100 / totalCount)}%")
                    }
                    Spacer(Modifier.height(8.dp))
                    // ── Device badge ──────────────────────────────────────────
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Icon(
                            Icons.Default.PhoneAndroid,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // An id shorter than eight characters is shown whole, still followed by
                        // the ellipsis.
                        Text(
                            installId.take(8) + "…",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            "This device — ${entries.value.size} total measurements",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }

        // ── Nearby sites section ──────────────────────────────────────────────
        if (sites.value.isNotEmpty() || sitesLoading.value) {
            // The card appears while the lookup is running or once it has returned sites. The
            // header spinner tracks sitesLoading.
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.tertiaryContainer
                    ),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("📡", fontSize = 16.sp)
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "Nearby Sites",
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 13.sp
                            )
                            if (sitesLoading.value) {
                                Spacer(Modifier.width(8.dp))
                                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                            }
                        }
                        if (sites.value.isEmpty() && !sitesLoading.value) {
                            Text(
                                "No sites found nearby",
                                color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.6f),
                                fontSize = 11.sp
                            )
                        } else {
                            // At most five sites are shown, in the order received. Each distance
                            // is measured from the first loaded record's latitude and longitude.
                            sites.value.take(5).forEach { site ->
                                val userLat = entries.value.firstOrNull()?.lat
                                val userLon = entries.value.firstOrNull()?.lon
                                SiteRow(site, userLat, userLon)
                            }
                        }
                    }
                }
            }
        }

        if (entries.value.isEmpty()) {
            item {
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
                    Text(
                        "No samples yet. Tests uploaded from this device will appear here.",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        } else {
            // One row per record, in the order the DAO returned them.
            items(entries.value) { entry ->
                HistoryRow(entry)
            }
        }
    }
}

/**
 * Draws a stacked bar whose segment widths are Row weights proportional to each bucket's share of
 * total. For example, 6 good, 3 fair and 1 poor out of 10 give weights 0.6, 0.3 and 0.1.
 */
@Composable
internal fun QualityBar(good: Int, fair: Int, poor: Int, total: Int) {
    val goodFrac = good.toFloat() / total
    val fairFrac = fair.toFloat() / total
    val poorFrac = poor.toFloat() / total
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(5.dp)
            )
    ) {
        // Zero-share segments are left out entirely, because a Compose weight must be greater than
        // zero.
        if (goodFrac > 0f) Box(
            Modifier
                .fillMaxHeight()
                .weight(goodFrac)
                .background(SignalQuality.GOOD.color, RoundedCornerShape(topStart = 5.dp, bottomStart = 5.dp))
        )
        if (fairFrac > 0f) Box(
            Modifier
                .fillMaxHeight()
                .weight(fairFrac)
                .background(SignalQuality.FAIR.color)
        )
        if (poorFrac > 0f) Box(
            Modifier
                .fillMaxHeight()
                .weight(poorFrac.coerceAtLeast(0.001f))
                .background(SignalQuality.POOR.color)
        )
        // The remainder covers records counted in no bucket, such as null RSRP. For example, 5
        // good, 2 fair and 1 poor out of 10 leave 0.2. It is floored at 0.001 so its weight stays
        // positive when every record is bucketed. For an empty history, this segment alone fills
        // the bar.
        val noSigFrac = (1f - goodFrac - fairFrac - poorFrac).coerceAtLeast(0.001f)
        Box(
            Modifier
                .fillMaxHeight()
                .weight(noSigFrac)
                .background(SignalQuality.NO_SIGNAL.color, RoundedCornerShape(topEnd = 5.dp, bottomEnd = 5.dp))
        )
    }
}

@Composable
internal fun LegendDot(quality: SignalQuality, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.size(8.dp).background(quality.color, CircleShape))
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}

/**
 * One card per stored record: a dot colored by RSRP bucket, the time, technology badges, the
 * signal numbers and the coordinates.
 */
@Composable
internal fun HistoryRow(entry: HistoryEntity) {
    val quality = rsrpQuality(entry.rsrpDbm)
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Quality dot
            Box(Modifier.size(12.dp).background(quality.color, CircleShape))
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(fmtTime(entry.recordedAt), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    RatBadge(entry.rat)
                    // Marks records whose location source is the string "cell", rather than
                    // another source.
                    if (entry.locationSource == "cell") {
                        SourceBadge("CELL-LOC", Color(0xFF6A1B9A))
                    }
                }
                Spacer(Modifier.height(2.dp))
                // Signal quality label + numbers
                val rsrpStr = entry.rsrpDbm?.let { "%.0f dBm".format(it) } ?: "—"
                // A null RSRP prints a dash, while a null SNR drops that part entirely. For
                // example, -87.4 and 12.34 become "-87 dBm" and " · SNR 12.3 dB".
                val snrStr = entry.snrDb?.let { " · SNR %.1f dB".format(it) } ?: ""
                Text(
                    quality.label + "  " + rsrpStr + snrStr,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // GPS coordinates
                Text(
                    "%.5f, %.5f".format(entry.lat, entry.lon),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    fontSize = 10.sp
                )
            }
        }
    }
}

/**
 * Reads the site position in GeoJSON order, with longitude at index 0 and latitude at index 1. A
 * feature with fewer than two coordinates composes nothing.
 */
@Composable
internal fun SiteRow(feature: SiteFeature, userLat: Double?, userLon: Double?) {
    val coords = feature.geometry.coordinates
    val siteLon = coords.getOrNull(0) ?: return
    val siteLat = coords.getOrNull(1) ?: return

    // Compute distance if we have user position
    val distLabel = if (userLat != null && userLon != null) {
        val dist = distanceM(userLat, userLon, siteLat, siteLon)
        // From 1000 m up, the label switches to kilometres with one decimal, so 1530 becomes "1.5
        // km". Just below the threshold, 999.6 rounds to "1000 m".
        if (dist >= 1000) "%.1f km".format(dist / 1000) else "${dist.roundToInt()} m"
    } else "?"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.45f),
                RoundedCornerShape(10.dp)
            )
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("📡", fontSize = 16.sp)
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "${feature.properties.rat}  ·  PLMN ${feature.properties.plmn}",
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // The median RSRP suffix is omitted when the value is null. Only the sample count then
            // shows.
            Text(
                "${feature.properties.n} samples${feature.properties.medianRsrpDbm?.let { "  median RSRP %.0f dBm".format(it) } ?: ""}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        Text(
            distLabel,
            color = MaterialTheme.colorScheme.tertiary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Tints the technology label by its value. NR and NRNSA are blue, LTE is teal, and any other
 * string is gray. The text is shown exactly as stored.
 */
@Composable
private fun RatBadge(rat: String) {
    val color = when (rat) {
        "NR", "NRNSA" -> Color(0xFF1565C0)
        "LTE"         -> Color(0xFF00695C)
        else          -> Color.Gray
    }
    Box(
        Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp)
    ) {
        Text(rat, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The same tinted pill as RatBadge, but with caller-chosen text and color.
 */
@Composable
private fun SourceBadge(text: String, color: Color) {
    Box(
        Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp)
    ) {
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
