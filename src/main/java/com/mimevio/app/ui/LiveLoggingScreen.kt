/*
 * Builds a Jetpack Compose summary card for the current cell from a CaptureSnapshot, a list of
 * TrailPoint readings and a SpeedUi state. ServingCellCard lays out a header coloured by
 * qualityWord, then MetricGrid, RsrpSparkline, NeighborList when neighbours exist, an optional
 * speedtest row and a location line. Each section reads only the values passed in, and no state is
 * kept between recompositions. Chip and MetricTile are the shared building blocks. getRsrpColor
 * returns Android colour ints on its own five-band RSRP scale, which has different thresholds from
 * qualityWord's four words.
 */
package com.mimevio.app.ui

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimevio.app.capture.CaptureSnapshot
import com.mimevio.app.capture.TrailPoint

/** Marker id for the estimated site. */
const val SITE_MARKER_ID = "estimated-site"

/**
 * "Now serving" summary card for the current cell. The speedtest row only appears when
 * [showSpeedtest] is set.
 */
@Composable
fun ServingCellCard(
    snapshot: CaptureSnapshot,
    trail: List<TrailPoint>,
    speedUi: SpeedUi,
    showSpeedtest: Boolean,
    onSpeedtest: () -> Unit,
) {
    // A null RSRP gives "No signal" in grey. As a worked case, -92 fails the -90 test but passes
    // -100, so it reads "Fair" in amber.
    val (word, wordColor) = qualityWord(snapshot.rsrpDbm)
    Card(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Header: signal-strength word (prominent) + chips + big RSRP for fast at-a-glance reading.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot uses the same accent colour as the quality word, so both change
                // together.
                Box(Modifier.size(12.dp).background(wordColor, CircleShape))
                Spacer(Modifier.width(8.dp))
                // Weight 1 gives this column all the leftover width, which keeps the large RSRP
                // column at its natural width against the right edge.
                Column(Modifier.weight(1f)) {
                    Text(word, color = wordColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Chip(snapshot.ratDisplay)
                        snapshot.bandLabel?.let { Chip(it) }
                        Chip("PLMN ${snapshot.plmn}")
                        // The when has no else, so any locationSource other than these two strings
                        // adds no chip.
                        when (snapshot.locationSource) {
                            "cell"   -> Chip("CELL-LOC")
                            "cached" -> Chip("CACHED LOC")
                        }
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    // A missing RSRP shows a dash instead of a number.
                    Text(
                        snapshot.rsrpDbm?.toString() ?: "—",
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "RSRP dBm",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                    )
                }
            }

            // Metrics — compact 3-column tile grid.
            MetricGrid(snapshot)

            // RSRP sparkline over the last 40 samples. Useful for spotting dips while moving.
            RsrpSparkline(trail)

            // Neighbors — top 4 strongest nearby cells for quick interference checks.
            if (snapshot.neighbors.isNotEmpty()) {
                // With no neighbours, the whole section is skipped, including its "NEARBY CELLS
                // (0)" header.
                NeighborList(snapshot)
            }

            // Speedtest — only for a measured run.
            if (showSpeedtest) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // While the state is Running the button is disabled, so onSpeedtest is not
                    // called again until the run ends in Done or Failed.
                    FilledTonalButton(
                        onClick = onSpeedtest,
                        enabled = speedUi !is SpeedUi.Running,
                        content = {
                            Text(if (speedUi is SpeedUi.Running) "Testing…" else "Speedtest")
                        },
                    )
                    Spacer(Modifier.width(12.dp))
                    // The when has no else, so it depends on these four cases covering every
                    // SpeedUi. For Done with 12.345 down, 3.0 up and 25 ms ping, the text is "▼
                    // 12.3  ▲ 3.0 Mb/s · 25 ms". A null ping appends nothing through orEmpty.
                    Text(
                        text = when (speedUi) {
                            is SpeedUi.Idle -> "Measure download / upload on this network"
                            is SpeedUi.Running -> speedUi.phase
                            is SpeedUi.Done -> "▼ %.1f  ▲ %.1f Mb/s".format(
                                speedUi.dlMbps, speedUi.ulMbps,
                            ) + speedUi.pingMs?.let { " · $it ms" }.orEmpty()
                            is SpeedUi.Failed -> "Failed: ${speedUi.message}"
                        },
                        color = if (speedUi is SpeedUi.Failed) Color(0xFFC62828)
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontWeight = if (speedUi is SpeedUi.Done) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }

            // Context: location, accuracy and refresh cadence.
            val accuracyText = snapshot.accuracyM?.toInt()?.toString() ?: "?"
            // toInt truncates the accuracy, so 12.9 m shows as 12, and a null accuracy shows "?".
            // The "~30 s" cadence is fixed text and is not derived from the snapshot.
            Text(
                "Lat %.5f, Lon %.5f · accuracy ~%s m · updates every ~30 s".format(
                    snapshot.lat,
                    snapshot.lon,
                    accuracyText,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Compact grid of additional signal/cell metrics. RSRQ, SINR and channel always show (with a
 * dash when missing); bandwidth, CQI and timing advance only appear when reported.
 */
@Composable
fun MetricGrid(snapshot: CaptureSnapshot) {
    // Build the list of metrics; optional tiles are omitted when the source value was null.
    val tiles = buildList {
        // The order of the adds sets grid positions, so RSRQ, SINR and Channel always fill the
        // first row.
        add("RSRQ" to (snapshot.rsrqDb?.let { "$it dB" } ?: "—"))
        // The caption comes from snapshot.sinrLabel instead of a fixed string, so the snapshot
        // decides what this tile is called.
        add(
            snapshot.sinrLabel to
                (snapshot.sinrDb?.let { "%.1f dB".format(it) } ?: "—"),
        )
        add("Channel" to (snapshot.channel?.toString() ?: "—"))
        // The value is divided by 1000. With an integer field the division truncates, so 1400 kHz
        // would read "1 MHz".
        snapshot.bandwidthKhz?.let { add("Bandwidth" to "${it / 1000} MHz") }
        snapshot.cqi?.let { add("CQI" to it.toString()) }
        snapshot.timingAdvance?.let { add("Timing adv." to it.toString()) }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Three tiles per row. The serving-cell line gets a full-width row of its own.
        for (row in tiles.chunked(3)) {
            // There are three to six tiles, so chunked(3) yields one or two rows. With four tiles
            // the rows hold 3 and 1.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for ((label, value) in row) {
                    MetricTile(label, value, Modifier.weight(1f))
                }
                // Fill remaining columns when row has fewer than 3 tiles.
                for (i in row.size until 3) {
                    // Spacers take equal weight, so a lone tile in a short row stays one third
                    // wide instead of stretching across the row.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        // Serving cell ID gets its own line since identifiers can be long.
        // Always shown, with a dash when the cell ID is null.
        MetricTile("Serving cell", snapshot.cellIdDisplay ?: "—", Modifier.fillMaxWidth())
    }
}

/** Single labelled value: small uppercase caption above a one-line value. */
@Composable
fun MetricTile(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(
            label.uppercase(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 9.sp,
            letterSpacing = 0.8.sp,
        )
        // maxLines = 1 keeps tiles aligned in height, and any value that does not fit on one line
        // is cut off.
        Text(
            value,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/** Up to four strongest neighbor cells, sorted by RSRP (missing RSRP last). */
@Composable
fun NeighborList(snapshot: CaptureSnapshot) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The count is the total number of neighbours, not the at most four rows shown below.
        Text(
            "NEARBY CELLS (${snapshot.neighbors.size})",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 9.sp,
            letterSpacing = 0.8.sp,
        )
        // A null RSRP is mapped to Int.MIN_VALUE so it sorts last. The sort is stable, so for
        // example [-95, null, -80] becomes -80, -95, null, and equal values keep their input
        // order.
        val sorted = snapshot.neighbors.sortedByDescending { it.rsrpDbm ?: Int.MIN_VALUE }
        for (n in sorted.take(4)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Chip(n.rat)
                n.bandLabel?.let { Chip(it) }
                n.plmn?.let { Chip("PLMN $it") }
                Text(
                    "PCI ${n.pci?.toString() ?: "?"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    n.rsrpDbm?.let { "$it dBm" } ?: "—",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Minimal sparkline of recent RSRP reads from [trail]. Normalised to the [-120, -60] dBm range;
 * nothing is drawn with fewer than two samples.
 */
@Composable
fun RsrpSparkline(trail: List<TrailPoint>) {
    // The last 40 trail points are taken before points with null RSRP are dropped, so the line can
    // have fewer than 40 samples. The header shows the real count.
    val values = trail.takeLast(40).mapNotNull { it.rsrpDbm }
    // This guard also keeps the step calculation below from dividing by zero when values.size - 1
    // would be 0.
    if (values.size < 2) return
    Column {
        Text(
            "RSRP TREND (LAST ${values.size} SAMPLES)",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 9.sp,
            letterSpacing = 0.8.sp,
        )
        Spacer(Modifier.height(4.dp))
        val sparkColor = MaterialTheme.colorScheme.primary
        Canvas(modifier = Modifier.fillMaxWidth().height(52.dp)) {
            val w = size.width
            val h = size.height
            // Samples are spaced evenly across the full width. For example, 300 px and 4 values
            // give x = 0, 100, 200 and 300.
            val step = w / (values.size - 1)
            val minV = -120f
            val maxV = -60f
            val path = Path()
            for ((i, v) in values.withIndex()) {
                // Readings outside the range are pinned to an edge, so -130 is drawn at the bottom
                // and -50 at the top.
                val clamped = v.coerceIn(-120, -60).toFloat()
                // The mapping puts -60 at y = 0 (top) and -120 at y = h (bottom). For example, -90
                // gives h * (1 - 30/60) = h/2.
                val y = h * (1f - (clamped - minV) / (maxV - minV))
                if (i == 0) path.moveTo(0f, y) else path.lineTo(i * step, y)
            }
            // The stroke width of 5 is in pixels, not dp, so the line looks thinner on dense
            // screens.
            drawPath(
                path = path,
                color = sparkColor,
                style = Stroke(width = 5f),
            )
        }
    }
}

/**
 * Draws a small pill with a faint primary-tinted background, used for RAT, band and PLMN labels in
 * the header and in neighbour rows.
 */
@Composable
fun Chip(label: String) {
    Box(
        modifier = Modifier
            .background(
                MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                RoundedCornerShape(4.dp),
            )
            .padding(horizontal = 5.dp, vertical = 1.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            label,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}


/**
 * Tests run from the strongest band down and the first match wins; null returns GRAY. For example,
 * -90 fails -85 but passes -95, so it gets teal. The hex string is parsed again on every call.
 */
fun getRsrpColor(rsrp: Int?): Int {
    if (rsrp == null) return AndroidColor.GRAY
    return when {
        rsrp >= -70 -> AndroidColor.parseColor("#fde725") // Yellow
        rsrp >= -85 -> AndroidColor.parseColor("#5dc962") // Light Green
        rsrp >= -95 -> AndroidColor.parseColor("#21908d") // Teal
        rsrp >= -105 -> AndroidColor.parseColor("#3b528b") // Blue
        else -> AndroidColor.parseColor("#440154") // Purple
    }
}

/** Human-readable signal quality word and its accent color for an RSRP value. */
fun qualityWord(rsrp: Int?): Pair<String, Color> = when {
    // Checks run in order and every bound is inclusive, so -80 is Excellent, -100 is Fair and -101
    // is Poor. These thresholds do not line up with getRsrpColor's bands.
    rsrp == null -> "No signal" to Color(0xFF616161)
    rsrp >= -80 -> "Excellent" to Color(0xFF2E7D32)
    rsrp >= -90 -> "Good" to Color(0xFF558B2F)
    rsrp >= -100 -> "Fair" to Color(0xFFF9A825)
    else -> "Poor" to Color(0xFFE65100)
}
