/*
 * Drives the app in Robolectric as a scripted device. A background executor moves the shadow clock
 * in step with real time. pass runs the main looper and the compose clock up to that time. host
 * plays the system by feeding the tick for the current 30 s slot and by creating or destroying
 * CaptureService as the app asks. run grants permissions and launches MainActivity, then for each
 * step either taps or waits and calls show, which prints the screen and saves a screenshot.
 */
package com.mimevio.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mimevio.app.capture.CaptureService
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.SignalStrengthBuilder

/**
 * The run (README, "Run the app"; started by stubs/run.sh, left out of `mvn test` by its name).
 * Robolectric is the phone: this class plays the device's and the system's part only. It feeds the
 * radio and GPS shadows from the device file (-Dsifi.device, stubs/device.json: one tick per 30 s of
 * device time), starts and stops the services the app asks for, moves the clock and carries out the
 * steps given in -Dsifi.steps ('|'-separated: a text to tap, or "wait N" seconds). After each step
 * it prints the text on screen and the Intents the app started, and saves target/run/NN-step.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DeviceRun {
    /**
     * An empty rule, because run launches the activity through ActivityScenario, not through the
     * rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read once, when the class is constructed.
     */
    private val ticks = JSONObject(File(System.getProperty("sifi.device", "stubs/device.json")).readText()).getJSONArray("ticks")
    private val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    /**
     * Device time is measured from this uptime, so tick 0 covers the first 30 s after
     * construction.
     */
    private val startMs = SystemClock.uptimeMillis()
    private val deviceMs get() = SystemClock.uptimeMillis() - startMs
    private var composeMs = 0L
    /**
     * Starts at -1 so the first host call always feeds tick 0.
     */
    private var fed = -1
    /**
     * Held so that a stop request can destroy the service the run created.
     */
    private var service: ServiceController<CaptureService>? = null

    @Test
    fun run() {
        // With every permission granted, the app's startCapture starts the service directly,
        // without a permission dialog.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        // The phone is on mobile data throughout.
        mobileData(app)
        // Feeds tick 0 before the activity starts, so its first reads see the device state.
        host()
        // For example, "Start | wait 60 |" gives the two steps Start and wait 60; an unset
        // property gives no steps.
        val steps = System.getProperty("sifi.steps", "").split('|').map { it.trim() }.filter { it.isNotEmpty() }
        // The device clock keeps pace with real time for the whole run, so that a network call that
        // outlasts a step (a first speed test while classes load) is timed on a moving clock too.
        val clock = Executors.newSingleThreadScheduledExecutor()
        val realStart = System.nanoTime()
        var moved = 0L
        // Every millisecond the shadow clock advances by the real time elapsed minus what it has
        // already moved: 37 ms after start with 30 already moved, it advances 7.
        clock.scheduleAtFixedRate({
            val due = (System.nanoTime() - realStart) / 1_000_000
            ShadowSystemClock.advanceBy(Duration.ofMillis(due - moved))
            moved = due
        }, 1, 1, TimeUnit.MILLISECONDS)
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                pass(1_000)
                show(scenario, 0, "launch")
                steps.forEachIndexed { index, step ->
                    val wait = Regex("wait (\\d+)").matchEntire(step)
                    // matchEntire means only "wait" followed by digits is a wait, so "wait 5s" is
                    // tapped as text; "wait 45" lets 45_000 ms pass.
                    if (wait != null) pass(wait.groupValues[1].toLong() * 1_000) else tap(step)
                    show(scenario, index + 1, step)
                }
            }
        } finally {
            // Stopped in finally so that a failing step does not leave the clock thread running.
            clock.shutdownNow()
        }
    }

    /**
     * Lets [ms] of device time pass. The clock moves by itself (see [run]): this runs what falls due
     * on the main looper and keeps the compose clock in step with the device's.
     */
    private fun pass(ms: Long) {
        val until = deviceMs + ms
        while (deviceMs < until) {
            // The sleep gives the clock thread time to move. Each round then feeds the next tick
            // and handles services, runs due main-looper work such as the capture loop's delayed
            // passes, and advances compose by the same span without rounding to frames.
            Thread.sleep(5)
            host()
            shadowOf(Looper.getMainLooper()).idle()
            val now = deviceMs
            compose.mainClock.advanceTimeBy(now - composeMs, ignoreFrameDuration = true)
            composeMs = now
        }
    }

    /** Taps the control reading [text] (exactly, else containing it), then lets a second pass. */
    private fun tap(text: String) {
        // Tries the exact text first, then a substring match; the first clickable match wins.
        val node = listOf(false, true).firstNotNullOfOrNull { substring ->
            compose.onAllNodes(hasText(text, substring) and hasClickAction())
                .takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.get(0)
        }
        if (node == null) {
            println("  (nothing to tap reads \"$text\" on this screen)")
            return
        }
        // Scrolling fails for a node outside a scrollable container; that failure is ignored and
        // the click still goes ahead.
        runCatching<SemanticsNodeInteraction> { node.performScrollTo() }
        node.performClick()
        pass(1_000)
    }

    /** The system's part: the device state of the current tick, and the services the app starts or stops. */
    private fun host() {
        // 95 s of device time gives tick 3; past the last tick, the file's final state stays in
        // force.
        val tick = (deviceMs / 30_000).toInt().coerceAtMost(ticks.length() - 1)
        if (tick != fed) feed(ticks.getJSONObject(tick)).also { fed = tick }
        // Each call takes one started-service intent. Only CaptureService intents are acted on, by
        // running onCreate and then onStartCommand on a fresh instance.
        shadowOf(app).nextStartedService?.let {
            if (it.component?.className == CaptureService::class.java.name) {
                service = Robolectric.buildService(CaptureService::class.java, it).create().startCommand(0, 1)
            }
        }
        // Any stopped-service intent destroys the held service, which runs its onDestroy and
        // clears the snapshot.
        if (shadowOf(app).nextStoppedService != null) {
            service?.destroy()
            service = null
        }
    }

    private fun feed(tick: JSONObject) {
        telephony.setNetworkOperator(tick.getString("plmn"))
        telephony.setDataNetworkType(
            if (tick.getString("rat") == "NR") TelephonyManager.NETWORK_TYPE_NR else TelephonyManager.NETWORK_TYPE_LTE,
        )
        // A tick without cells sets an empty cell list; a tick without signal leaves the previous
        // signal strength in place.
        val cells = tick.optJSONArray("cells")
        telephony.setAllCellInfo(List(cells?.length() ?: 0) { cell(cells!!.getJSONObject(it)) })
        tick.optJSONObject("signal")?.let { s ->
            val strength = if (s.getString("rat") == "NR") {
                CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(s.optInt("rsrp", UNSET))
                    .setSsRsrq(s.optInt("rsrq", UNSET)).setSsSinr(s.optInt("sinr", UNSET)).build()
            } else {
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(s.optInt("rsrp", UNSET))
                    .setRsrq(s.optInt("rsrq", UNSET)).setRssnr(s.optInt("rssnr", UNSET)).build()
            }
            telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(listOf(strength)).build())
        }
        val position = tick.optJSONObject("location")
        // Location is on exactly when the tick has a position, and the setting is changed only
        // when it differs.
        if ((app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled != (position != null)) {
            locations.setLocationEnabled(position != null)
        }
        if (position != null) {
            locations.simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = position.getDouble("lat")
                    longitude = position.getDouble("lon")
                    accuracy = position.optDouble("accuracy", 10.0).toFloat()
                    // Stamped with the current clocks, so CaptureService sees it as a fresh fix.
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                },
            )
        }
    }

    /**
     * Missing keys become unset values. registered defaults to false, and a missing nci stays at
     * Long.MAX_VALUE, which equals CellInfo.UNAVAILABLE_LONG, so the sample leaves it null.
     */
    private fun cell(c: JSONObject): CellInfo = if (c.getString("rat") == "NR") {
        nrCell(
            c.optBoolean("registered"), c.optString("mcc", null), c.optString("mnc", null), c.optInt("pci", UNSET),
            c.optInt("nrarfcn", UNSET), c.optInt("tac", UNSET), c.optLong("nci", Long.MAX_VALUE),
            c.optInt("rsrp", UNSET), c.optInt("rsrq", UNSET), c.optInt("sinr", UNSET),
        )
    } else {
        lteCell(
            c.optBoolean("registered"), c.optString("mcc", null), c.optString("mnc", null), c.optInt("pci", UNSET),
            c.optInt("earfcn", UNSET), c.optInt("tac", UNSET), c.optInt("ci", UNSET), c.optInt("bandwidth", UNSET),
            c.optInt("rsrp", UNSET), c.optInt("rsrq", UNSET), c.optInt("rssnr", UNSET), c.optInt("cqi", UNSET),
            c.optInt("ta", UNSET),
        )
    }

    private fun show(scenario: ActivityScenario<MainActivity>, index: Int, step: String) {
        compose.waitForIdle()
        println("\n=== %02d %s (device time %d s) ===".format(index, step, deviceMs / 1_000))
        val lines = mutableListOf<String>()
        // Walks the unmerged tree depth-first, so text inside merged controls is listed too.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        lines.forEach { println("  $it") }
        // Drains every Intent the app started since the last step.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            println("  [the app opened] ${intent.action} ${intent.dataString.orEmpty()}")
        }
        // Step 3, "wait 60", is saved as 03-wait-60.png; each run of non-word characters becomes
        // one dash.
        val file = File("target/run/%02d-%s.png".format(index, step.replace(Regex("\\W+"), "-")))
        file.parentFile!!.mkdirs()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
