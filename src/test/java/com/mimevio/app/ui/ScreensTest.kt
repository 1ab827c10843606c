/*
 * Renders single screens (MapTab, LiveTab, StatsTab, HistoryScreen, SpeedTab) in a bare
 * ComponentActivity under Robolectric and checks their text, clicks, intents and the requests they
 * send. Screens that take parameters are fed a fixed snapshot and trail. Screens that load their
 * own data get it from the database or from a StubServer started inside the test. Network checks
 * wait on the stub's logged request lines, so they see the request the screen actually sent.
 */
package com.mimevio.app.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mimevio.app.StubServer
import com.mimevio.app.capture.CaptureSnapshot
import com.mimevio.app.capture.TrailPoint
import com.mimevio.app.data.HistoryEntity
import com.mimevio.app.data.SifiDatabase
import com.mimevio.app.net.DeviceCredentials
import com.mimevio.app.resetAppState
import com.mimevio.app.util.InstallIds
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fixed LTE reading used wherever a screen needs a current snapshot.
     */
    private val snapshot = CaptureSnapshot(14.6, 121.0, 5f, "51503", "LTE", "LTE", -95, -11, 8.0, "RSSNR", "PCI 101", 1L)
    /**
     * Four points across two operators and three technologies, with RSRP -85, -95, -105 and -80;
     * the stats test derives its percentages and averages from these values.
     */
    private val trail = listOf(
        TrailPoint(14.600, 121.0, -85, "51502", "LTE"),
        TrailPoint(14.601, 121.0, -95, "51503", "NRNSA"),
        TrailPoint(14.602, 121.0, -105, "51503", "NR"),
        TrailPoint(14.603, 121.0, -80, "51503", "LTE"),
    )

    @Before fun setUp() = resetAppState()

    private fun show(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
        // Robolectric launches only activities the package manager knows, so ComponentActivity is
        // registered first.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { MaterialTheme { content() } } }
    }

    /**
     * Waits up to 30 s for any node with the text, giving screens that load on background threads
     * time to finish.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun mapChipsStepThroughOperatorsAndTechsAndTheBarFollowsCaptureAndOutbox() {
        // Compose state, so setting it from the test recomposes MapTab.
        var current by mutableStateOf<CaptureSnapshot?>(snapshot)
        var pending by mutableLongStateOf(0L)
        show { MapTab(current, trail, pending, {}, {}) }.use { mapSteps({ current = it }, { pending = it }) }
    }

    private fun mapSteps(setSnapshot: (CaptureSnapshot?) -> Unit, setPending: (Long) -> Unit) {
        compose.onNodeWithText("Stop").assertExists()
        // With nothing pending the upload button is hidden; with 3 pending it shows the count.
        compose.onNodeWithText("Upload", substring = true).assertDoesNotExist()
        setPending(3)
        compose.onNodeWithText("Upload 3").assertExists()
        // Without a snapshot, capture counts as stopped, so the button changes to Start.
        setSnapshot(null)
        compose.onNodeWithText("Start").assertExists()

        // The operator chip cycles through three labels and back to "All operators"; each pass
        // clicks the label left by the previous click and checks for the next one.
        for (label in listOf("Globe", "Smart", "All operators")) {
            compose.onNodeWithText(if (label == "Globe") "All operators" else if (label == "Smart") "Globe" else "Smart").performClick()
            compose.onNodeWithText(label).assertExists()
        }
        // The tech chip cycles through All tech, LTE and NR, then back to All tech.
        for ((from, to) in listOf("All tech" to "LTE", "LTE" to "NR", "NR" to "All tech")) {
            compose.onNodeWithText(from).performClick()
            compose.onNodeWithText(to).assertExists()
        }
    }

    @Test
    fun liveSpeedtestShowsRatesAndReportsOrShowsTheFailure() {
        StubServer().use { stub ->
            // Capture is running, so the upload has registered this device.
            runBlocking { DeviceCredentials.ensureRegistered(app) }
            show { LiveTab(snapshot, trail, {}) }.use {
                compose.onNodeWithText("Speedtest").performScrollTo().performClick()
                waitForText("Mb/s", substring = true)
                compose.onNodeWithText("▼", substring = true).assertExists()
                // Waits for the stub to log a 200 answer to the posted result.
                compose.waitUntil(10_000) { stub.requests.any { "POST /v1/speedtests HTTP/1.1\" 200" in it } }
            }
        }
        // Points the app at loopback port 1 once the stub is closed; the next run is expected to
        // fail and show its "Failed: " text.
        System.setProperty("sifi.apiBaseUrl", "http://127.0.0.1:1")
        show { LiveTab(snapshot, trail, {}) }.use {
            compose.onNodeWithText("Speedtest").performScrollTo().performClick()
            waitForText("Failed: ", substring = true)
        }
    }

    @Test
    fun statsSplitTheTrailByQualityOperatorAndTechAndOpenTheDashboard() {
        show { StatsTab(trail) }.use { statsSteps() }
    }

    private fun statsSteps() {
        // Of the four points, -85 and -80 count as good, -95 as fair and -105 as poor, which is 2,
        // 1 and 1 out of 4.
        compose.onNodeWithText("● Good 50%").assertExists()
        compose.onNodeWithText("● Fair 25%").assertExists()
        compose.onNodeWithText("● Poor 25%").assertExists()
        // The operator with three points averages (-95 - 105 - 80) / 3 = -93.3, shown as -93; the
        // other operator's single point gives -85.
        compose.onNodeWithText("3 samples").assertExists()
        compose.onNodeWithText("avg -93 dBm").assertExists()
        compose.onNodeWithText("avg -85 dBm").assertExists()
        compose.onNodeWithText("5G").assertExists()
        compose.onNodeWithText("Open dashboard").performScrollTo().performClick()
        // The button fires an ACTION_VIEW intent whose URL carries this install's device id.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://api.backend.example/dashboard/?device_id=${InstallIds.deviceInstallId(app)}", intent.dataString)
    }

    /**
     * The 1000dp-tall screen leaves the history list room to lay out both rows so they can be
     * compared by position.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun historyListsRowsNewestFirstWithNearbySitesOrTheEmptyText() {
        // With an empty database, the screen shows its empty text.
        show { HistoryScreen() }.use { waitForText("No samples yet", substring = true) }

        StubServer().use { stub ->
            runBlocking {
                // Fifteen samples at 14.61, 121.0 give the server a site 0.01° of latitude north
                // of the history rows.
                stub.upload(app, 15, 14.61, 121.0)
                val dao = SifiDatabase.get(app).historyDao()
                dao.insert(HistoryEntity(recordedAt = 1_000, lat = 14.6, lon = 121.0, accuracyM = 5f, rat = "LTE", plmn = "51503", rsrpDbm = -85.0, snrDb = null, locationSource = "gps"))
                dao.insert(HistoryEntity(recordedAt = 2_000, lat = 14.6, lon = 121.0, accuracyM = 5f, rat = "NR", plmn = "51503", rsrpDbm = -105.0, snrDb = 3.0, locationSource = "cell"))
            }
            show { HistoryScreen() }.use {
                // 0.01° of latitude is about 1.11 km, shown as 1.1 km.
                waitForText("1.1 km")
                compose.onNodeWithText("Nearby Sites").assertExists()
                // The row recorded at 2000 sits above the row at 1000, so the newest row comes
                // first.
                val newer = compose.onNodeWithText("Poor  -105 dBm", substring = true).fetchSemanticsNode().boundsInRoot.top
                val older = compose.onNodeWithText("Good  -85 dBm", substring = true).fetchSemanticsNode().boundsInRoot.top
                assertTrue(newer < older)
            }
        }
    }

    @Test
    fun speedKeepsThePickedProviderAndReportsItWithTheConnectionType() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reports the active network as Wi-Fi before any screen reads it.
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        // The first screen only picks a provider; the second screen, in a fresh activity, checks
        // that the pick was kept.
        show { SpeedTab() }.use {
            compose.onNodeWithText("PLDT").performScrollTo().performClick()
            compose.onNodeWithText("Smart").performClick()
        }

        StubServer().use { stub ->
            runBlocking { DeviceCredentials.ensureRegistered(app) }
            show { SpeedTab() }.use {
                compose.onNodeWithText("Smart").assertExists()
                compose.onNodeWithText("You're on Wi-Fi").assertExists()
                compose.onNodeWithText("Run Speed Test").performClick()
                // The button reads Test Again once a run has finished.
                waitForText("Test Again")
                compose.onNodeWithText("Excellent").assertExists()
                compose.waitUntil(10_000) { stub.requests.any { "POST /v1/speedtests HTTP/1.1\" 200" in it } }
            }
            // The stub's dashboard for this device lists the connection type and the chosen
            // provider.
            val dashboard = URL("${stub.url}/dashboard/?device_id=${InstallIds.deviceInstallId(app)}").readText()
            assertTrue(dashboard, dashboard.contains("WIFI, wifi, Smart"))
        }
    }
}
