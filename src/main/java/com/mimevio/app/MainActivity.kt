/*
 * Hosts the app's only activity. On creation it prunes old history and trail rows and seeds the
 * in-memory trail from what is left, then draws a tabbed Compose UI. The UI reads the live
 * snapshot and the trail from CaptureSnapshotStore, and the upload-queue count from the database.
 * Start runs the permission check, which either starts CaptureService at once or asks for the
 * missing permissions and starts it from the result callback; Stop calls the service directly.
 */
package com.mimevio.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import com.mimevio.app.capture.CaptureService
import com.mimevio.app.capture.CaptureSnapshotStore
import com.mimevio.app.capture.TrailPoint
import com.mimevio.app.data.SifiDatabase
import com.mimevio.app.data.TrailPointEntity
import com.mimevio.app.ui.HistoryScreen
import com.mimevio.app.ui.LiveTab
import com.mimevio.app.ui.MapTab
import com.mimevio.app.ui.SpeedTab
import com.mimevio.app.ui.StatsTab
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * The index in this list is the value the when in SifiScreens switches on, so moving an entry
 * without moving its branch puts the wrong screen under a label.
 */
private val TABS = listOf(
    "Map" to Icons.Default.Map,
    "Live" to Icons.Default.SignalCellularAlt,
    "Stats" to Icons.Default.BarChart,
    "History" to Icons.Default.History,
    "Speed" to Icons.Default.Speed,
)

/**
 * Hosts the five screens under a bottom tab bar. Start asks for the permissions the capture needs
 * and starts [CaptureService]; Stop stops it.
 */
class MainActivity : ComponentActivity() {

    // Registered as a field initialiser because an activity result launcher must be registered
    // before the activity reaches STARTED; registering it later throws.
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            // The capture reads the cell list and the position, which both need fine location.
            if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) CaptureService.start(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid asks for a user agent before the first MapView loads tiles.
        org.osmdroid.config.Configuration.getInstance().userAgentValue = packageName
        // Launched without waiting, so the UI is set up at once while the pruning and trail
        // restore finish in the background.
        lifecycleScope.launch { restoreTrail() }
        setContent {
            // Stop needs no permission, so it calls the service directly; Start goes through
            // startCapture.
            MaterialTheme { SifiScreens(onStart = ::startCapture, onStop = { CaptureService.stop(this) }) }
        }
    }

    /**
     * Prunes history and trail older than the retention window, then seeds the trail with the
     * points that are left.
     */
    private suspend fun restoreTrail() {
        val db = SifiDatabase.get(this)
        // Both tables are cut at the same instant, so history and trail lose rows of the same age.
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(TrailPointEntity.RETAIN_DAYS)
        db.historyDao().pruneBefore(cutoff)
        db.trailPointDao().pruneOlderThan(cutoff)
        // Pruning runs first, so the seeded trail holds only points inside the window.
        CaptureSnapshotStore.initTrail(
            db.trailPointDao().recentPoints().map { TrailPoint(it.lat, it.lon, it.rsrpDbm, it.plmn, it.rat) },
        )
    }

    private fun startCapture() {
        val needed = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.READ_PHONE_STATE)
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that it is not
            // requested.
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val missing = needed.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // With everything already granted, the service starts without the launcher; otherwise only
        // the missing permissions are requested and the callback decides.
        if (missing.isEmpty()) CaptureService.start(this) else permissionRequest.launch(missing.toTypedArray())
    }
}

@Composable
private fun SifiScreens(onStart: () -> Unit, onStop: () -> Unit) {
    val context = LocalContext.current
    val snapshot by CaptureSnapshotStore.snapshot.collectAsState()
    val trail by CaptureSnapshotStore.trail.collectAsState()
    // Remembered so that recomposition keeps the same flow; a new flow on every recomposition
    // would make collectAsState restart its collection.
    val pendingFlow = remember { SifiDatabase.get(context).outboxDao().countFlow() }
    // Shows 0 until the database's first count arrives.
    val pendingCount by pendingFlow.collectAsState(initial = 0L)
    // rememberSaveable keeps the selected tab across activity recreation, such as rotation.
    var tab by rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        bottomBar = {
            NavigationBar {
                TABS.forEachIndexed { index, (label, icon) ->
                    NavigationBarItem(
                        selected = tab == index,
                        onClick = { tab = index },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                0 -> MapTab(snapshot, trail, pendingCount, onStart, onStop)
                1 -> LiveTab(snapshot, trail, onStart)
                2 -> StatsTab(trail)
                3 -> HistoryScreen()
                else -> SpeedTab()
            }
        }
    }
}
