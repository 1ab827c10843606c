/*
 * Runs CaptureService for a single tick under Robolectric with shadowed telephony and location.
 * Each test then checks what that tick leaves behind: the CaptureSnapshotStore snapshot and trail,
 * a history row, a trail row and a queued outbox sample. Each test sets up cells, signal strength
 * and location first, then calls captureOnce, which starts the service, waits until the outbox
 * holds a row and stops the service. The three cases cover a GPS fix, a position taken from the
 * stub server's cell estimate when location is off, and a reading built from signal strength alone
 * when there is no cell list.
 */
package com.mimevio.app.capture

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.mimevio.app.StubServer
import com.mimevio.app.data.SifiDatabase
import com.mimevio.app.lteCell
import com.mimevio.app.resetAppState
import com.mimevio.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.SignalStrengthBuilder

@RunWith(RobolectricTestRunner::class)
class CaptureServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val db get() = SifiDatabase.get(app)
    /**
     * The serving LTE cell; its numbers 1350, 101, 7 and 26000000 are the same ones
     * StubServer.upload sends, so the stub server can place this cell.
     */
    private val serving = lteCell(mcc = "515", mnc = "03", pci = 101, earfcn = 1350, tac = 7, ci = 26000000, rsrp = -95, rsrq = -11)

    @Before
    fun setUp() {
        // Permissions, operator and data network type are set after the reset, so every test
        // starts capture from the same device state.
        resetAppState()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        telephony.setNetworkOperator("51503")
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
    }

    /** Starts the service as the system would and lets its first tick finish. */
    private fun captureOnce(): CaptureSnapshot {
        val service = Robolectric.buildService(CaptureService::class.java).create().startCommand(0, 1)
        // A row in the outbox is the sign that the first tick has finished.
        waitFor { runBlocking { db.outboxDao().count() } > 0 }
        // Read before destroy, because stopping the service clears the snapshot, as the end of the
        // first test checks.
        val snapshot = CaptureSnapshotStore.snapshot.value!!
        service.destroy()
        return snapshot
    }

    /**
     * single() fails unless the tick queued exactly one sample.
     */
    private fun payload() = runBlocking { db.outboxDao().pending().single().payload }

    @Test
    fun oneTickSavesTheSnapshotHistoryTrailAndQueuedSample() {
        telephony.setAllCellInfo(listOf(serving))
        locations.setLocationEnabled(true)
        locations.simulateLocation(fix(14.6, 121.0))

        val snapshot = captureOnce()

        // The source is "gps" because a simulated fix was available.
        assertEquals("gps", snapshot.locationSource)
        assertEquals(-95, snapshot.rsrpDbm)
        assertEquals(14.6, runBlocking { db.historyDao().recent() }.single().lat, 0.0)
        assertEquals(-95, runBlocking { db.trailPointDao().recentPoints() }.single().rsrpDbm)
        assertEquals(1, CaptureSnapshotStore.trail.value.size)
        // The queued JSON carries the serving cell's PCI and EARFCN.
        assertTrue(payload().contains("\"pci\":101"))
        assertTrue(payload().contains("\"earfcn\":1350"))
        // Stop leaves the screens "not capturing".
        assertEquals(null, CaptureSnapshotStore.snapshot.value)
    }

    @Test
    fun withLocationOffThePositionComesFromTheServersCellEstimate() {
        StubServer().use {
            // The server knows this cell from an earlier upload.
            runBlocking { it.upload(app, 1, 10.5, 122.5) }
            telephony.setAllCellInfo(listOf(serving))
            // With location off there is no fix, so the position has to come from the server's
            // estimate for the serving cell.
            locations.setLocationEnabled(false)

            val snapshot = captureOnce()

            // The position matches the uploaded one exactly.
            assertEquals("cell", snapshot.locationSource)
            assertEquals(10.5, snapshot.lat, 1e-9)
            assertEquals(122.5, snapshot.lon, 1e-9)
        }
    }

    @Test
    fun withoutACellListTheSignalStrengthGivesSnapshotAndSample() {
        // With an empty cell list, the SignalStrength is the only source for RSRP and RSRQ.
        telephony.setAllCellInfo(emptyList())
        telephony.setSignalStrength(
            SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(listOf(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-101).setRsrq(-12).build()))
                .build(),
        )
        locations.setLocationEnabled(true)
        locations.simulateLocation(fix(14.6, 121.0))

        val snapshot = captureOnce()

        assertEquals("Signal only (location off)", snapshot.cellIdDisplay)
        assertEquals(-101, snapshot.rsrpDbm)
        // The RSRP is written to the sample JSON as a floating-point number.
        assertTrue(payload().contains("\"rsrp_dbm\":-101.0"))
    }

    /**
     * Builds a GPS fix with 6 m accuracy, stamped with the current wall-clock and elapsed-realtime
     * values.
     */
    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 6f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
}
