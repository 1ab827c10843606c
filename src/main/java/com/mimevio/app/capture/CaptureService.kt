/*
 * Runs signal logging as a foreground service with a single coroutine loop on the main thread.
 * onCreate posts the notification, promotes the service and subscribes to location updates;
 * onStartCommand starts the loop once; onDestroy cancels it and unsubscribes. Each pass picks a
 * position (a fresh fix, a cell estimate or a stale fix), builds a snapshot and an upload sample
 * from the cell list or else from the signal strength, then writes history, trail and outbox. The
 * listener and the loop both run on the main thread, so lastFix is read and written from that
 * thread alone.
 */
package com.mimevio.app.capture

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.SystemClock
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import com.mimevio.app.BuildConfig
import com.mimevio.app.data.HistoryEntity
import com.mimevio.app.data.OutboxRepository
import com.mimevio.app.data.SifiDatabase
import com.mimevio.app.data.TrailPointEntity
import com.mimevio.app.locate.CellLocationEstimator
import com.mimevio.app.net.DeviceCredentials
import com.mimevio.app.net.LteInfoJson
import com.mimevio.app.net.MeasurementBatchPayload
import com.mimevio.app.net.MeasurementSamplePayload
import com.mimevio.app.net.NrInfoJson
import com.mimevio.app.net.SifiApi
import com.mimevio.app.net.buildOkHttp
import com.mimevio.app.net.buildRetrofit
import com.mimevio.app.util.InstallIds
import com.mimevio.app.util.RadioBands
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service behind Start / Stop. At once, then every ~30 s, it reads the position and the
 * serving cell, publishes the snapshot to [CaptureSnapshotStore], saves a history row and a trail
 * point, and queues the sample for upload. Stopping sets the snapshot to null; the trail stays.
 */
class CaptureService : Service() {

    /**
     * SupervisorJob stops a failed child from cancelling the scope; onDestroy cancels the whole
     * scope, which ends the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Guards against a second loop when onStartCommand runs again on the same instance after a
     * repeated Start.
     */
    private var started = false

    /** One session id per Start, shared by every trail point of the session. */
    private val sessionId = UUID.randomUUID().toString()

    /**
     * Newest fix seen, kept for when location goes off ("cached"). The listener also keeps the
     * providers producing fixes while the session runs.
     */
    private var lastFix: Location? = null
    private val listener = LocationListener { lastFix = it }

    private val locations by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private val telephony by lazy { getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
    /**
     * Built on the first pass that has no fresh fix. The key is passed as a lambda rather than a
     * value, so it can be read after construction.
     */
    private val estimator by lazy {
        CellLocationEstimator(
            buildRetrofit(BuildConfig.API_BASE_URL, buildOkHttp { DeviceCredentials.currentKey(this) })
                .create(SifiApi::class.java),
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        val notifications = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Signal logging", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Sifi is logging signal")
            .setOngoing(true)
            .build()
        // A service started through startForegroundService must call startForeground promptly, so
        // it is done here, before the location requests.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // Providers the device lacks are skipped, because requesting updates from a provider that
        // does not exist throws. A minimum distance of 0 keeps fixes coming while the phone stands
        // still.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (locations.allProviders.contains(provider)) {
                locations.requestLocationUpdates(provider, INTERVAL_MS, 0f, listener, mainLooper)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!started) {
            started = true
            scope.launch {
                while (isActive) {
                    // One failed reading must not end the session.
                    runCatching { capture() }
                    delay(INTERVAL_MS)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the started
        // guard then starts one loop on the new instance.
        return START_STICKY
    }

    override fun onDestroy() {
        // The loop is cancelled before the snapshot is cleared, so the UI ends on null rather than
        // on a pass that resumes afterwards.
        scope.cancel()
        locations.removeUpdates(listener)
        CaptureSnapshotStore.update(null)
        super.onDestroy()
    }

    @SuppressLint("MissingPermission")
    private suspend fun capture() {
        // allCellInfo can be null; the empty list then sends both readers to their fallbacks.
        val cells: List<CellInfo> = telephony.allCellInfo.orEmpty()
        val plmn = telephony.networkOperator.orEmpty()
        // NR on an LTE data connection is non-standalone.
        val ratLabel = if (telephony.dataNetworkType == TelephonyManager.NETWORK_TYPE_NR) "NR" else "NRNSA"

        // Picks the newest fix by boot-relative time from every provider's last known location and
        // the listener's fix. Keeping it lets a later pass fall back to it as "cached" even when
        // the providers return nothing.
        val newest = (locations.allProviders.mapNotNull { locations.getLastKnownLocation(it) } + listOfNotNull(lastFix))
            .maxByOrNull { it.elapsedRealtimeNanos }
        lastFix = newest
        // A fix older than FRESH_MS no longer counts as the current position.
        val fresh = newest?.takeIf {
            // Age is now minus the fix time converted from ns to ms: a fix at 400_000 ms checked
            // at 500_000 ms is 100 s old, which is within the 120 s limit. A fix from either
            // provider counts as "gps"; with location switched off, no fix is fresh.
            locations.isLocationEnabled &&
                SystemClock.elapsedRealtime() - it.elapsedRealtimeNanos / 1_000_000 <= FRESH_MS
        }
        // Fallback order is the fresh fix, then a position estimated from the cells, then the
        // stale fix; with none of these the pass returns and records nothing.
        val (loc, source) = when {
            fresh != null -> fresh to "gps"
            else -> estimator.estimate(cells, plmn)?.let { it to "cell" }
                ?: newest?.let { it to "cached" }
                ?: return
        }

        // If neither the cell list nor the signal strength yields a snapshot, nothing is
        // published, saved or queued on this pass.
        val snapshot = CellSnapshotReader.fromCells(cells, plmn, loc, ratLabel, source)
            ?: SignalStrengthReader.snapshotFromSignalStrength(telephony, plmn, loc, ratLabel, source)
            ?: return
        // The cell path takes the snapshot's RAT and the fallback takes the data-network label. A
        // null sample still lets the history and trail rows below be written.
        val sample = sampleFromCells(cells, plmn, loc, snapshot.rat, source)
            ?: SignalStrengthReader.measurementFromSignalStrength(telephony, plmn, loc, ratLabel, source)
        // Published before the database writes, so the UI shows the reading even if a write then
        // throws and runCatching in the loop swallows it.
        CaptureSnapshotStore.update(snapshot)

        val db = SifiDatabase.get(this)
        db.historyDao().insert(
            HistoryEntity(
                recordedAt = snapshot.updatedAtEpochMs,
                lat = snapshot.lat,
                lon = snapshot.lon,
                accuracyM = snapshot.accuracyM,
                rat = snapshot.rat,
                plmn = snapshot.plmn,
                rsrpDbm = snapshot.rsrpDbm?.toDouble(),
                snrDb = snapshot.sinrDb,
                locationSource = source,
            ),
        )
        // Every trail row of this instance shares sessionId, and the timestamp is the snapshot's
        // rather than the time of the write.
        db.trailPointDao().insert(
            TrailPointEntity(
                sessionId = sessionId,
                lat = snapshot.lat,
                lon = snapshot.lon,
                rsrpDbm = snapshot.rsrpDbm,
                rsrqDb = snapshot.rsrqDb,
                sinrDb = snapshot.sinrDb,
                rat = snapshot.rat,
                plmn = snapshot.plmn,
                recordedAtMs = snapshot.updatedAtEpochMs,
            ),
        )
        if (sample != null) {
            // Each batch holds one sample and a fresh clientBatchId, so every pass becomes its own
            // outbox batch.
            OutboxRepository.enqueueMeasurement(
                this,
                MeasurementBatchPayload(
                    deviceInstallId = InstallIds.deviceInstallId(this),
                    clientBatchId = UUID.randomUUID().toString(),
                    appVersion = packageManager.getPackageInfo(packageName, 0).versionName,
                    capturedAtClient = Instant.now().toString(),
                    samples = listOf(sample),
                ),
            )
        }
    }

    /**
     * The upload sample for the serving cell, chosen as [CellSnapshotReader.fromCells] chooses it,
     * with the identity fields the [CellInfo] gives.
     */
    private fun sampleFromCells(
        cells: List<CellInfo>,
        plmn: String,
        loc: Location,
        rat: String,
        source: String,
    ): MeasurementSamplePayload? {
        // The preference order is registered NR, registered LTE, any NR, any LTE. A registered LTE
        // cell beside an unregistered NR cell gives LTE. If every cell is unregistered, the first
        // NR cell wins. With no NR or LTE cell at all, the result is null.
        val registered = cells.filter { it.isRegistered }
        val serving = registered.firstOrNull { it is CellInfoNr }
            ?: registered.firstOrNull { it is CellInfoLte }
            ?: cells.firstOrNull { it is CellInfoNr }
            ?: cells.firstOrNull { it is CellInfoLte }
            ?: return null
        // Maps Android's unset marker to null, so the payload leaves out values the modem did not
        // report.
        fun Int.valid(): Int? = takeIf { it != CellInfo.UNAVAILABLE }
        // Only one of lte and nr is set, matching the type of the serving cell. Band is derived
        // from the channel number and is null when the channel is unset or outside the band table.
        val lte = (serving as? CellInfoLte)?.let { cell ->
            val id = cell.cellIdentity
            val sig = cell.cellSignalStrength
            LteInfoJson(
                rsrpDbm = sig.rsrp.valid()?.toDouble(),
                rsrqDb = sig.rsrq.valid()?.toDouble(),
                rssiDbm = sig.rssi.valid()?.toDouble(),
                rssnrDb = sig.rssnr.valid()?.toDouble(),
                cqi = sig.cqi.valid(),
                earfcn = id.earfcn.valid(),
                pci = id.pci.valid(),
                tac = id.tac.valid(),
                eci = id.ci.valid()?.toLong(),
                band = id.earfcn.valid()?.let { RadioBands.lteBandFromEarfcn(it) },
                bandwidthKhz = id.bandwidth.valid(),
                timingAdvance = sig.timingAdvance.valid(),
            )
        }
        // The casts hold for a CellInfoNr. nci is a long, so it is checked against the long unset
        // marker instead of valid().
        val nr = (serving as? CellInfoNr)?.let { cell ->
            val id = cell.cellIdentity as CellIdentityNr
            val sig = cell.cellSignalStrength as CellSignalStrengthNr
            NrInfoJson(
                ssRsrpDbm = sig.ssRsrp.valid()?.toDouble(),
                ssRsrqDb = sig.ssRsrq.valid()?.toDouble(),
                ssSinrDb = sig.ssSinr.valid()?.toDouble(),
                nrArfcn = id.nrarfcn.valid(),
                pci = id.pci.valid(),
                nci = id.nci.takeIf { it != CellInfo.UNAVAILABLE_LONG },
                tac = id.tac.valid(),
                band = id.nrarfcn.valid()?.let { RadioBands.nrBandFromArfcn(it) },
            )
        }
        // recordedAt is taken now, slightly after the snapshot's own timestamp; accuracy and
        // altitude are null when the fix lacks them.
        return MeasurementSamplePayload(
            recordedAt = Instant.now().toString(),
            lat = loc.latitude,
            lon = loc.longitude,
            locationAccuracyM = loc.accuracy.takeIf { loc.hasAccuracy() }?.toDouble(),
            altitudeM = if (loc.hasAltitude()) loc.altitude else null,
            plmn = plmn,
            rat = rat,
            registered = serving.isRegistered,
            lte = lte,
            nr = nr,
            locationSource = source,
        )
    }

    companion object {
        private const val CHANNEL_ID = "capture"
        private const val NOTIFICATION_ID = 1
        private const val INTERVAL_MS = 30_000L
        /**
         * Two minutes, so a fix counts as fresh for about four 30 s passes.
         */
        private const val FRESH_MS = 2 * 60_000L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, CaptureService::class.java))
        }

        /**
         * stopService leads to onDestroy, which ends the loop and clears the snapshot.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, CaptureService::class.java))
        }
    }
}
