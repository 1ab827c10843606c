/*
 * Runs a network speed test on demand and shows the download speed on an animated arc dial, a
 * verdict card and a row of stats, with a provider picker whose choice is kept in shared
 * preferences. All screen state lives in remembered Compose state, and a non-null phase is what
 * marks a test as in progress. Tapping the button calls the local run(), which clears old output
 * and launches a coroutine that streams phase text from SpeedTester into the UI. It then converts
 * the result to megabits per second and posts a report through the Retrofit API, where any failure
 * of the post is ignored. The OkHttp client is built once and shared by the API and the tester.
 */
package com.mimevio.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimevio.app.BuildConfig
import com.mimevio.app.net.DeviceCredentials
import com.mimevio.app.net.SifiApi
import com.mimevio.app.net.SpeedTester
import com.mimevio.app.net.SpeedtestReportPayload
import com.mimevio.app.net.buildOkHttp
import com.mimevio.app.net.buildRetrofit
import com.mimevio.app.util.InstallIds
import kotlinx.coroutines.launch

/**
 * Preference file and key for the chosen provider: read once when the state at 88 is created, and
 * written by the dropdown.
 */
private const val KEY_ISP = "wifi_isp"
private const val PREF = "sifi"
/**
 * Entries of the provider dropdown, in display order; the first one matches the default used at
 * 88.
 */
private val PH_ISPS = listOf("PLDT", "Converge", "Globe", "Sky", "DITO", "Smart", "Starlink", "Other")

/**
 * Returns "unknown" when there is no active network or its capabilities are null. Wi-Fi is checked
 * first, so a network with both transports counts as "wifi". These exact strings are matched by
 * the header text and by the rat mapping in the report.
 */
private fun connectionType(ctx: Context): String {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val active = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "unknown"
    return when {
        active.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        active.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        else -> "unknown"
    }
}

// (word, explanation, color)
private fun verdict(dl: Double): Triple<String, String, Color> = when {
    // Thresholds are in Mbps and checked from highest down, so the first match wins: 20.0 gives
    // Good, 4.9 gives Slow, and 0 or a negative value gives the dash with gray and an empty
    // explanation.
    dl >= 50 -> Triple("Excellent", "Great for 4K streaming, video calls & gaming", Color(0xFF22C55E))
    dl >= 20 -> Triple("Good", "Smooth HD streaming and video calls", Color(0xFF5DC962))
    dl >= 5 -> Triple("Okay", "Fine for browsing and standard video", Color(0xFFF59E0B))
    dl > 0 -> Triple("Slow", "Struggles with video — best for messaging", Color(0xFFEF4444))
    else -> Triple("—", "", Color.Gray)
}

@Composable
fun SpeedTab() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one SharedPreferences instance across recompositions.
    val prefs = remember { ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE) }

    // Falls back to "PLDT" when nothing has been saved yet.
    var isp by remember { mutableStateOf(prefs.getString(KEY_ISP, null) ?: "PLDT") }
    var ispOpen by remember { mutableStateOf(false) }

    var result by remember { mutableStateOf<SpeedResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // phase doubles as the running flag: null means idle, and any non-null text is the label shown
    // inside the dial.
    var phase by remember { mutableStateOf<String?>(null) }

    // All three are remembered without keys, so the client, the API and the tester are created
    // once per composition and share one HTTP client.
    val okHttp = remember { buildOkHttp { DeviceCredentials.currentKey(ctx) } }
    val api = remember { buildRetrofit(BuildConfig.API_BASE_URL, okHttp).create(SifiApi::class.java) }
    val tester = remember { SpeedTester(okHttp, BuildConfig.API_BASE_URL) }
    val running = phase != null
    // Keyed on running, so the connection type is queried again when a test starts and when it
    // ends, not on every recomposition.
    val conn = remember(running) { connectionType(ctx) }

    // The running guard covers repeat calls that arrive before the disabled button recomposes.
    fun run() {
        if (running) return
        // Clearing result first removes the old verdict card and makes the dial show the phase
        // text at once.
        result = null; error = null; phase = "Starting…"
        scope.launch {
            try {
                // The tester calls this lambda with progress text, and each assignment triggers a
                // recomposition of the dial label.
                val r = tester.run { phase = it }
                // Dividing bits per second by 1_000_000.0 gives Mbps, e.g. 48_500_000 bps becomes
                // 48.5.
                result = SpeedResult(r.downloadBps / 1_000_000.0, r.uploadBps / 1_000_000.0, r.pingMs)
                // Clearing phase after result is set makes the dial animate straight to the new
                // fraction.
                phase = null
                // Read again after the test because the network may have changed since conn was
                // taken; this value feeds only the report.
                val c = connectionType(ctx)
                // report (fire-and-forget)
                runCatching {
                    // runCatching swallows any exception from the post, so a failed report never
                    // sets error, and the results are already on screen. rat is "WIFI" only for
                    // wifi, and "CELL" for both cellular and unknown.
                    api.postSpeedtest(
                        SpeedtestReportPayload(
                            deviceInstallId = InstallIds.deviceInstallId(ctx),
                            startedAt = r.startedAtIso,
                            durationMs = r.durationMs,
                            downloadBps = r.downloadBps,
                            uploadBps = r.uploadBps,
                            plmn = "00000",
                            rat = if (c == "wifi") "WIFI" else "CELL",
                            null,
                            null,
                            connectionType = c,
                            isp = isp,
                        )
                    )
                }
            } catch (e: Exception) {
                // Resetting phase re-enables the button; the fallback text covers exceptions that
                // carry no message.
                phase = null
                error = e.message ?: "Test failed — check your connection"
            }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(8.dp))
        Text("Speed Check", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Header reflects conn, which updates at the start and end of each test.
        Text(
            when (conn) {
                "wifi" -> "You're on Wi-Fi"
                "cellular" -> "You're on mobile data"
                else -> "No connection detected"
            },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(20.dp))

        // Dial
        val dl = result?.dl ?: 0.0
        // Full scale is 100 Mbps: 37.5 Mbps fills 0.375 of the sweep, and anything above 100
        // clamps to a full arc.
        val frac = (dl / 100.0).coerceIn(0.0, 1.0).toFloat()
        // While running, the target is 0, so the arc eases back to empty; when the result arrives,
        // it animates up to frac.
        val anim by animateFloatAsState(targetValue = if (running) 0f else frac, label = "dial")
        Box(Modifier.size(230.dp), contentAlignment = Alignment.Center) {
            val trackColor = MaterialTheme.colorScheme.surfaceVariant
            val primary = MaterialTheme.colorScheme.primary
            Canvas(Modifier.fillMaxSize()) {
                val stroke = 22f
                // The arc is inset by half the stroke plus 6 px, so the rounded stroke ends stay
                // inside the canvas; these values are pixels, not dp.
                val pad = stroke / 2 + 6f
                val sweep = 270f
                // Angles run clockwise from three o'clock, so starting at 135° and sweeping 270°
                // draws from lower-left over the top to lower-right, leaving a 90° gap at the
                // bottom.
                val start = 135f
                val arcSize = Size(size.width - pad * 2, size.height - pad * 2)
                val tl = Offset(pad, pad)
                drawArc(trackColor, start, sweep, false, tl, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
                // The track is always drawn, but the filled arc is hidden for the whole test.
                if (!running) {
                    drawArc(primary, start, sweep * anim, false, tl, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // running is checked first, though result is also null during a test because run()
                // clears it.
                when {
                    running -> {
                        Text(phase ?: "…", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text("Testing your speed", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    result != null -> {
                        // Uses the default locale, so the decimal separator can differ from one
                        // device to another.
                        Text("%.1f".format(dl), fontSize = 46.sp, fontWeight = FontWeight.Bold)
                        Text("Mbps download", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    else -> {
                        Text("Ready", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text("Tap below to test", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        // enabled blocks taps during a test, in addition to the guard inside run().
        Surface(
            onClick = { run() },
            enabled = !running,
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.primary,
        ) {
            Text(
                when {
                    running -> "Testing…"
                    result != null -> "Test Again"
                    else -> "Run Speed Test"
                },
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
                modifier = Modifier.padding(horizontal = 36.dp, vertical = 15.dp),
            )
        }

        // Shown under the button until the next run clears it.
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }

        // Results
        result?.let { r ->
            Spacer(Modifier.height(20.dp))
            // The verdict is based only on download speed.
            val (word, explain, color) = verdict(r.dl)
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)) {
                Column(Modifier.padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(12.dp).background(color, CircleShape))
                        Spacer(Modifier.width(8.dp))
                        Text(word, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = color)
                    }
                    Text(explain, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(14.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top) {
                        StatBlock("Download", "%.1f".format(r.dl), "Mbps")
                        StatBlock("Upload", "%.1f".format(r.ul), "Mbps")
                        // Shows a dash when the tester reported no ping.
                        StatBlock("Ping", r.ping?.toString() ?: "—", "ms")
                    }
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        Text("Your provider (helps benchmark ISPs)", fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.align(Alignment.Start))
        Spacer(Modifier.height(6.dp))
        Box(Modifier.align(Alignment.Start)) {
            Surface(onClick = { ispOpen = true }, shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant) {
                Text(isp, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
            }
            DropdownMenu(expanded = ispOpen, onDismissRequest = { ispOpen = false }) {
                // Selecting an entry updates the label and persists the choice with apply(), which
                // writes in the background; the saved value is used as the default the next time
                // this screen is created.
                PH_ISPS.forEach { name ->
                    DropdownMenuItem(text = { Text(name) }, onClick = {
                        isp = name
                        prefs.edit().putString(KEY_ISP, name).apply()
                        ispOpen = false
                    })
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("Speed tests improve the community broadband benchmark. Results are anonymous.",
            fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            modifier = Modifier.align(Alignment.Start))
    }
}

/**
 * Stacks an uppercased label, a large value and a unit in a centred column, and is used for each
 * stat in the results card.
 */
@Composable
private fun StatBlock(label: String, value: String, unit: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label.uppercase(), fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(unit, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
