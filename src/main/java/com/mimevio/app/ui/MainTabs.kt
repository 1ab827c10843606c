/*
 * Renders the map, live and stats tabs from a CaptureSnapshot, which is null whenever capture is
 * not running, and a list of TrailPoints. The map tab keeps one osmdroid MapView for as long as it
 * is composed, and several LaunchedEffects edit its overlay list. One effect handles the position
 * marker, one the filtered trail polylines, and one the site markers polled from SifiApi every
 * minute. Because the position effect and the site effect both remove markers, they tell their
 * markers apart only by SITE_MARKER_ID. The live tab runs a SpeedTester and reports the result,
 * and the stats tab buckets RSRP values and groups points by operator and technology.
 */
package com.mimevio.app.ui

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.mimevio.app.BuildConfig
import com.mimevio.app.capture.CaptureSnapshot
import com.mimevio.app.capture.TrailPoint
import com.mimevio.app.net.DeviceCredentials
import com.mimevio.app.net.SifiApi
import com.mimevio.app.net.SpeedTester
import com.mimevio.app.net.SpeedtestReportPayload
import com.mimevio.app.net.buildOkHttp
import com.mimevio.app.net.buildRetrofit
import com.mimevio.app.util.InstallIds
import com.mimevio.app.work.UploadScheduler
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import java.time.Instant

/**
 * PLMN codes that are missing from this map are shown raw by operatorLabel rather than dropped.
 */
private val OPERATOR_NAMES = mapOf(
    "51502" to "Globe",
    "51503" to "Smart",
    "51566" to "DITO",
)

/**
 * Maps a known PLMN to its name, passes an unknown one through unchanged, and shows null as "?".
 * For example, "51503" gives "Smart" and "12345" gives "12345".
 */
fun operatorLabel(plmn: String?): String = if (plmn != null) (OPERATOR_NAMES[plmn] ?: plmn) else "?"

/**
 * Returns a state-backed Boolean, so callers recompose when it flips. Its value is re-read from
 * LocationManager on every ON_RESUME, so a change made in system settings appears after the user
 * returns to the app.
 */
@Composable
fun rememberLocationEnabledState(): Boolean {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once at first composition; after that, only the resume observer below updates the
    // value.
    var enabled by remember {
        mutableStateOf(
            (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled
        )
    }
    // Keyed on lifecycleOwner, so a new owner gets a fresh observer and the old one is removed. An
    // observer added to an already-resumed lifecycle is still sent ON_RESUME, so the value is
    // refreshed right away.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                enabled = (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    return enabled
}

/**
 * Shows the live map with a Start/Stop bar, an upload button while pendingCount is above zero, a
 * notice while location is off, and operator/technology filter pills. A non-null snapshot means
 * capture is running. It switches the bar to "Live" and makes the main button call onStop.
 */
@Composable
fun MapTab(
    snapshot: CaptureSnapshot?,
    trail: List<TrailPoint>,
    pendingCount: Long,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val locationEnabled = rememberLocationEnabledState()
    // The MapView is created once and handed to AndroidView's factory, so overlays added by the
    // effects below persist across recompositions.
    val map = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
        }
    }

    // Forwards resume and pause to osmdroid. The map is detached when MapTab leaves composition or
    // the lifecycle owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> map.onResume()
                Lifecycle.Event.ON_PAUSE -> map.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            map.onDetach()
        }
    }

    // Null means no filtering. opFilter holds a raw PLMN string, and techFilter is "LTE" or "NR".
    var opFilter by remember { mutableStateOf<String?>(null) }
    var techFilter by remember { mutableStateOf<String?>(null) }
    // This list is recomputed only when the trail length changes; a replacement trail of the same
    // size keeps the old list. The sorted order fixes the order in which the operator pill cycles.
    val plmns = remember(trail.size) {
        trail.mapNotNull { it.plmn }.distinct().sorted()
    }

    // Center on the current position and move the position marker
    var hasSetInitialZoom by remember { mutableStateOf(false) }
    // Re-runs when position or update time changes; a null snapshot leaves the existing marker in
    // place. The first run jumps to zoom 17, and later runs animate to the new point. Setting
    // hasSetInitialZoom also stops the empty-state pan below from overriding this.
    LaunchedEffect(snapshot?.lat, snapshot?.lon, snapshot?.updatedAtEpochMs) {
        val s = snapshot ?: return@LaunchedEffect
        val point = GeoPoint(s.lat, s.lon)
        if (!hasSetInitialZoom) {
            map.controller.setZoom(17.0)
            map.controller.setCenter(point)
            hasSetInitialZoom = true
        } else {
            map.controller.animateTo(point)
        }
        // Drop the previous position marker before adding the new one, but keep markers tagged
        // SITE_MARKER_ID so the site overlay survives each position update.
        map.overlays.removeAll { it is Marker && it.id != SITE_MARKER_ID }
        // The position marker is appended, and polylines are inserted at index 0. Since later
        // overlays draw over earlier ones, the marker stays above the trail.
        map.overlays.add(
            Marker(map).apply {
                position = point
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                title = "You are here"
            }
        )
        // Requests a redraw so the overlay change becomes visible.
        map.invalidate()
    }

    // Empty-state pan to last historical point
    LaunchedEffect(Unit) {
        // Runs once, using snapshot and trail as they were at first composition. If the trail is
        // still empty then, or a snapshot already exists, no pan happens. Setting
        // hasSetInitialZoom makes the first live fix animate from here instead of jumping to zoom
        // 17.
        if (snapshot == null && trail.isNotEmpty() && !hasSetInitialZoom) {
            val last = trail.last()
            map.controller.setZoom(15.0)
            map.controller.setCenter(GeoPoint(last.lat, last.lon))
            hasSetInitialZoom = true
        }
    }

    // Trail polylines
    LaunchedEffect(trail.size, opFilter, techFilter) {
        // Rebuilds every trail segment from scratch: all Polylines are removed, then one is added
        // per consecutive pair of filtered points, colored by the second point's RSRP. Filtering
        // before zipWithNext joins points that were not adjacent. For example, with trail A(op1),
        // B(op2), C(op1) and filter op1, one segment A–C is drawn.
        map.overlays.removeAll { it is Polyline }
        trail.filter { matches(opFilter, techFilter, it) }
            .zipWithNext()
            .forEach { (p1, p2) ->
                map.overlays.add(
                    0,
                    Polyline(map).apply {
                        setPoints(listOf(GeoPoint(p1.lat, p1.lon), GeoPoint(p2.lat, p2.lon)))
                        outlinePaint.color = getRsrpColor(p2.rsrpDbm)
                        outlinePaint.strokeWidth = 15f
                    },
                )
            }
        map.invalidate()
    }

    // Estimated site overlay, refreshed every minute
    val latest = rememberUpdatedState(snapshot)
    // Built once for MapTab's lifetime. The credential lambda is passed to buildOkHttp rather than
    // a key value.
    val api = remember {
        buildRetrofit(
            BuildConfig.API_BASE_URL,
            buildOkHttp { DeviceCredentials.currentKey(context) },
        ).create(SifiApi::class.java)
    }
    // Polls every 60 s while MapTab is composed and skips while snapshot is null. The box is
    // minLon,minLat,maxLon,maxLat, ±0.03° around the position. For example, lon 20.0 and lat 10.0
    // span about 19.97–20.03 and 9.97–10.03. The time window is the last 30 days (2,592,000 s) as
    // ISO-8601 instants.
    LaunchedEffect(Unit) {
        while (true) {
            val currentSnapshot = latest.value
            if (currentSnapshot != null) {
                // Network or parsing failures are swallowed here, so the loop simply waits for the
                // next minute.
                runCatching {
                    val bbox =
                        "${currentSnapshot.lon - 0.03},${currentSnapshot.lat - 0.03}," +
                            "${currentSnapshot.lon + 0.03},${currentSnapshot.lat + 0.03}"
                    val now = Instant.now()
                    val resp = api.sites(
                        bbox,
                        now.minusSeconds(30L * 24 * 3600).toString(),
                        now.toString(),
                        null,
                        5,
                    )
                    if (resp.isSuccessful) {
                        // Old site markers are cleared only after a successful response, so a
                        // failed request leaves the previous ones on the map. Coordinates are read
                        // as [lon, lat], and a feature with fewer than two values is skipped.
                        map.overlays.removeAll { it is Marker && it.id == SITE_MARKER_ID }
                        resp.body()?.features.orEmpty().forEach { feature ->
                            val lon = feature.geometry.coordinates.getOrNull(0) ?: return@forEach
                            val lat = feature.geometry.coordinates.getOrNull(1) ?: return@forEach
                            map.overlays.add(
                                Marker(map).apply {
                                    id = SITE_MARKER_ID
                                    position = GeoPoint(lat, lon)
                                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                                    setTextIcon("📡")
                                    title = "Estimated site · ${feature.properties.rat} · PLMN ${feature.properties.plmn}"
                                    snippet = "${feature.properties.n} samples"
                                },
                            )
                        }
                        map.invalidate()
                    }
                }
            }
            // The delay sits outside runCatching, so the wait happens whether the request
            // succeeded or threw.
            delay(60_000)
        }
    }

    // Children stack in order: map, then capsule bar, location notice and filter pills on top.
    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(factory = { map }, modifier = Modifier.fillMaxSize())

        // Floating capsule bar — Start/Stop + status
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
            shadowElevation = 4.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Status dot
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .background(
                            if (snapshot != null) Color(0xFFEF4444) else MaterialTheme.colorScheme.outline,
                            CircleShape,
                        ),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    if (snapshot != null) "Live" else "Idle",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // Shown only while readings are waiting to upload; tapping it calls
                // UploadScheduler.enqueueNow.
                if (pendingCount > 0) {
                    FilledTonalButton(
                        onClick = { UploadScheduler.enqueueNow(context) },
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    ) { Text("Upload $pendingCount") }
                    Spacer(Modifier.width(8.dp))
                }
                // The same button starts or stops capture depending on whether a snapshot exists,
                // and uses error-container colors while stopping is the action.
                Button(
                    onClick = if (snapshot != null) onStop else onStart,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                    colors = if (snapshot != null) {
                        ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer,
                        )
                    } else {
                        ButtonDefaults.buttonColors()
                    },
                ) {
                    Text(if (snapshot != null) "Stop" else "Start")
                }
            }
        }

        // The 56 dp vertical padding places this notice below the capsule bar instead of on top of
        // it.
        if (!locationEnabled) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 56.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.secondaryContainer,
                shadowElevation = 4.dp,
            ) {
                Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                    Text(
                        "Location is off — signal logging continues using RF metrics and your last known position.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                    Text(
                        "Enable location for fresher map pins and full cell IDs (uses low-power Wi‑Fi/cell positioning, not continuous GPS).",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.85f),
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    // Opens system location settings; on return, ON_RESUME refreshes
                    // locationEnabled and hides this notice if location is on.
                    TextButton(
                        onClick = {
                            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        },
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                    ) { Text("Settings") }
                }
            }
        }

        // Operator + tech filter pills bottom-left
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChipPill("📶", opFilter?.let(::operatorLabel) ?: "All operators") {
                // Cycles null → first PLMN → next PLMN → … → null. getOrNull past the end returns
                // null. A filter no longer in plmns gives indexOf −1 and restarts at the first
                // entry. An empty plmns list keeps the filter null. For example, with
                // ["51502","51503"] the steps are null → "51502" → "51503" → null.
                opFilter = if (opFilter == null) plmns.firstOrNull() else plmns.getOrNull(plmns.indexOf(opFilter) + 1)
            }
            FilterChipPill("📡", techFilter ?: "All tech") {
                // Three-step cycle: all, then LTE, then NR, then back to all.
                techFilter = when (techFilter) {
                    null -> "LTE"
                    "LTE" -> "NR"
                    else -> null
                }
            }
        }
    }
}

/**
 * A set operator filter rejects points with a null plmn. LTE requires an exact rat match, while NR
 * accepts any rat starting with "NR". A null rat fails both technology filters.
 */
private fun matches(operatorFilter: String?, techFilter: String?, p: TrailPoint): Boolean {
    if (operatorFilter != null && p.plmn != operatorFilter) return false
    if (techFilter == "LTE" && p.rat != "LTE") return false
    if (techFilter == "NR" && (p.rat == null || !p.rat.startsWith("NR"))) return false
    return true
}

/**
 * Tapping anywhere on the rounded surface invokes onClick.
 */
@Composable
private fun FilterChipPill(icon: String, label: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
        shadowElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(icon, fontSize = 14.sp)
            Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * With no snapshot, it shows the empty state and returns early, so the speed-test state and
 * clients below are not composed. If capture stops and restarts, speedUi therefore starts again
 * from Idle.
 */
@Composable
fun LiveTab(
    snapshot: CaptureSnapshot?,
    trail: List<TrailPoint>,
    onStart: () -> Unit,
) {
    val context = LocalContext.current
    if (snapshot == null) {
        // Empty state
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("📡", fontSize = 44.sp)
            Spacer(Modifier.height(12.dp))
            Text("Not capturing", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(
                "Start logging to see live signal, serving cell and neighbors here.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(18.dp))
            Button(onClick = onStart, shape = RoundedCornerShape(14.dp)) { Text("Start logging") }
        }
        return
    }

    val scope = rememberCoroutineScope()
    var speedUi by remember { mutableStateOf<SpeedUi>(SpeedUi.Idle) }
    // One OkHttp client is shared by the Retrofit api and the SpeedTester.
    val okHttp = remember { buildOkHttp { DeviceCredentials.currentKey(context) } }
    val api = remember { buildRetrofit(BuildConfig.API_BASE_URL, okHttp).create(SifiApi::class.java) }
    val tester = remember { SpeedTester(okHttp, BuildConfig.API_BASE_URL) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        ServingCellCard(
            snapshot,
            trail,
            speedUi,
            true,
            {
                // The Running state is set before launching so the card reacts immediately; tester
                // progress messages then replace it. Done converts bits per second to Mbps, for
                // example 25,000,000 → 25.0. The report uses the snapshot this lambda captured at
                // click time, not the position when the test ends.
                speedUi = SpeedUi.Running("Starting…")
                scope.launch {
                    try {
                        val r = tester.run { msg -> speedUi = SpeedUi.Running(msg) }
                        speedUi = SpeedUi.Done(r.downloadBps / 1_000_000.0, r.uploadBps / 1_000_000.0, r.pingMs)
                        // Reporting is best effort; a failed upload keeps the shown result
                        runCatching {
                            api.postSpeedtest(
                                SpeedtestReportPayload(
                                    InstallIds.deviceInstallId(context),
                                    r.startedAtIso,
                                    r.durationMs,
                                    r.downloadBps,
                                    r.uploadBps,
                                    snapshot.plmn,
                                    snapshot.rat,
                                    snapshot.lat,
                                    snapshot.lon,
                                ),
                            )
                        }
                    } catch (e: Exception) {
                        // Any exception from the test itself lands here. Report failures cannot
                        // reach this catch because runCatching absorbs them first.
                        speedUi = SpeedUi.Failed(e.message ?: "test failed")
                    }
                }
            },
        )
    }
}

/**
 * Buckets RSRP values: ≥ −90 is good, −100…−91 is fair, and < −100 is poor. For example, −90 is
 * good, −91 fair and −101 poor. Points without RSRP are left out of the buckets but still count in
 * the operator and technology groups. total is clamped to 1 so an empty trail divides safely.
 * Integer division truncates, so 2 good of 3 shows 66%, and the three percentages can add up to
 * less than 100.
 */
@Composable
fun StatsTab(trail: List<TrailPoint>) {
    val context = LocalContext.current
    val rsrps = trail.mapNotNull { it.rsrpDbm }
    val good = rsrps.count { it >= -90 }
    val fair = rsrps.count { it in -100..-91 }
    val poor = rsrps.count { it < -100 }
    val total = maxOf(rsrps.size, 1)
    val byOp = trail.filter { it.plmn != null }.groupBy { it.plmn!! }
    // Any rat beginning with "NR" is grouped as "5G"; other technologies keep their raw name.
    val byTech = trail.filter { it.rat != null }.groupBy { if (it.rat!!.startsWith("NR")) "5G" else it.rat!! }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Session stats", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)

        // Signal quality card
        ElevatedCard(shape = RoundedCornerShape(18.dp)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "SIGNAL QUALITY (${rsrps.size} POINTS)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    letterSpacing = 1.sp,
                )
                Row(
                    modifier = Modifier.fillMaxWidth().height(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Segment widths are proportional to the counts. Zero counts are skipped
                    // because Compose weights must be positive. An empty list instead shows a
                    // single placeholder segment.
                    if (good > 0) Box(modifier = Modifier.weight(good.toFloat()).fillMaxSize().background(Color(0xFF22C55E), RoundedCornerShape(6.dp)))
                    if (fair > 0) Box(modifier = Modifier.weight(fair.toFloat()).fillMaxSize().background(Color(0xFFF59E0B)))
                    if (poor > 0) Box(modifier = Modifier.weight(poor.toFloat()).fillMaxSize().background(Color(0xFFEF4444), RoundedCornerShape(6.dp)))
                    if (rsrps.isEmpty()) Box(modifier = Modifier.weight(1f).fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp)))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    Text("● Good ${good * 100 / total}%", color = Color(0xFF22C55E), fontSize = 12.sp)
                    Text("● Fair ${fair * 100 / total}%", color = Color(0xFFF59E0B), fontSize = 12.sp)
                    Text("● Poor ${poor * 100 / total}%", color = Color(0xFFEF4444), fontSize = 12.sp)
                }
                RsrpSparkline(trail)
            }
        }

        // By operator
        ElevatedCard(shape = RoundedCornerShape(18.dp)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("BY OPERATOR", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, letterSpacing = 1.sp)
                if (byOp.isEmpty()) Text("No data yet — start logging.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                byOp.entries.sortedByDescending { it.value.size }.forEach { (plmn, points) ->
                    val avg = points.mapNotNull { it.rsrpDbm }.let { v -> if (v.isEmpty()) Double.NaN else v.sum().toDouble() / v.size }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Chip(operatorLabel(plmn))
                        Spacer(Modifier.width(8.dp))
                        Text("${points.size} samples", fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(
                            if (avg.isNaN()) "—" else "avg %.0f dBm".format(avg),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        // By technology
        ElevatedCard(shape = RoundedCornerShape(18.dp)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("BY TECHNOLOGY", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, letterSpacing = 1.sp)
                if (byTech.isEmpty()) Text("No data yet — start logging.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                byTech.entries.sortedByDescending { it.value.size }.forEach { (tech, points) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Chip(tech)
                        Spacer(Modifier.width(8.dp))
                        Text("${points.size} samples", fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // The divisor is the whole trail, including points with no rat, so these
                        // shares can sum below 100%.
                        Text("${points.size * 100 / maxOf(trail.size, 1)}%", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        // Trimming the trailing slash gives exactly one "/" before "dashboard" whether or not the
        // base URL ends in one.
        Button(
            onClick = {
                val dashUrl = "${BuildConfig.API_BASE_URL.trimEnd('/')}/dashboard/?device_id=${InstallIds.deviceInstallId(context)}"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dashUrl)))
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        ) { Text("Open dashboard") }
    }
}
