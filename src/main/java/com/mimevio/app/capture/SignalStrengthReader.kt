/*
 * Reads the serving cell's signal reports from TelephonyManager.getSignalStrength and turns them
 * into either a CaptureSnapshot for display or a MeasurementSamplePayload for upload. Both entry
 * points apply the same selection: a null SignalStrength, an empty report list, or a list with
 * neither an NR nor an LTE entry yields null. Otherwise the first NR report wins, with the first
 * LTE report as the fallback. No state is shared between calls, so each call queries the platform
 * afresh.
 */
package com.mimevio.app.capture

import android.location.Location
import android.os.Build
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import com.mimevio.app.net.LteInfoJson
import com.mimevio.app.net.MeasurementSamplePayload
import com.mimevio.app.net.NrInfoJson
import java.time.Instant

/**
 * When the OS has no [android.telephony.CellInfo] list,
 * [android.telephony.TelephonyManager.getSignalStrength] can still expose RSRP/RSRQ-style
 * reports for the serving cell. We accept LTE and NR and drop other RATs for this path.
 */
object SignalStrengthReader {
    /**
     * Int.MAX_VALUE is the platform's "unavailable" marker; for example, an rsrp of Int.MAX_VALUE
     * becomes null, while -95 passes through unchanged.
     */
    private fun Int.validInt(): Int? = if (this == Int.MAX_VALUE) null else this

    /**
     * Both entry points take their report list from here, so they select from the same kind of
     * source.
     */
    private fun strengths(signal: SignalStrength): List<CellSignalStrength> {
        return signal.getCellSignalStrengths()
    }

    /**
     * Best-effort [CaptureSnapshot] from the serving cell (LTE or 5G NR).
     * [ratLabel] is used for the NR labels.
     */
    fun snapshotFromSignalStrength(
        telephony: TelephonyManager,
        plmn: String,
        loc: Location,
        ratLabel: String,
        locationSource: String,
    ): CaptureSnapshot? {
        // A null SignalStrength ends the attempt with no snapshot rather than an empty one.
        val signal: SignalStrength = telephony.getSignalStrength() ?: return null
        val list = strengths(signal)
        if (list.isEmpty()) return null
        // Prefer NR, then LTE
        val nr = list.filterIsInstance<CellSignalStrengthNr>().firstOrNull()
        val lte = list.filterIsInstance<CellSignalStrengthLte>().firstOrNull()
        // A list holding only other RATs, such as GSM or WCDMA entries, gives null, just as an
        // empty list does.
        if (nr == null && lte == null) return null
        // Infinite or NaN accuracy is stored as missing rather than as a number.
        val acc = loc.accuracy.takeIf { !it.isInfinite() && !it.isNaN() }
        val now = System.currentTimeMillis()
        // When both an NR and an LTE report exist, only the NR one is used; the LTE values are
        // dropped.
        if (nr != null) {
            // No cell identity is available from SignalStrength, so the cell ID shows fixed text,
            // and band, channel and neighbor fields are not passed.
            return CaptureSnapshot(
                lat = loc.latitude,
                lon = loc.longitude,
                accuracyM = acc,
                plmn = plmn,
                rat = ratLabel,
                ratDisplay = "5G ($ratLabel)",
                rsrpDbm = nr.ssRsrp.validInt(),
                rsrqDb = nr.ssRsrq.validInt(),
                sinrDb = nr.ssSinr.validInt()?.toDouble(),
                sinrLabel = "SS-SINR",
                cellIdDisplay = "Signal only (location off)",
                updatedAtEpochMs = now,
                locationSource = locationSource,
            )
        }
        // This cannot be null here, because both-null returned earlier and the non-null NR case
        // has already returned.
        val l = lte!!
        // RSSNR is read only on API 30 and above; on older devices the SINR field stays empty.
        val rssnrVal: Double? =
            if (Build.VERSION.SDK_INT >= 30) {
                l.rssnr.validInt()?.toDouble()
            } else {
                null
            }
        return CaptureSnapshot(
            lat = loc.latitude,
            lon = loc.longitude,
            accuracyM = acc,
            plmn = plmn,
            rat = "LTE",
            ratDisplay = "LTE",
            rsrpDbm = l.rsrp.validInt(),
            rsrqDb = l.rsrq.validInt(),
            sinrDb = rssnrVal,
            sinrLabel = "RSSNR",
            cellIdDisplay = "Signal only (location off)",
            updatedAtEpochMs = now,
            locationSource = locationSource,
        )
    }

    /**
     * Builds a [MeasurementSamplePayload] from [TelephonyManager.getSignalStrength] when the
     * platform returns no [android.telephony.CellInfo].
     */
    fun measurementFromSignalStrength(
        telephony: TelephonyManager,
        plmn: String,
        loc: Location,
        ratLabel: String,
        locationSource: String,
        userDlKbps: Double? = null,
        userUlKbps: Double? = null,
        latencyMs: Double? = null,
    ): MeasurementSamplePayload? {
        // This method repeats the selection with its own getSignalStrength call, so it and
        // snapshotFromSignalStrength may see different readings when called one after the other.
        val signal: SignalStrength = telephony.getSignalStrength() ?: return null
        val list = strengths(signal)
        if (list.isEmpty()) return null
        val nr = list.filterIsInstance<CellSignalStrengthNr>().firstOrNull()
        val lte = list.filterIsInstance<CellSignalStrengthLte>().firstOrNull()
        if (nr == null && lte == null) return null
        // Instant.toString gives an ISO-8601 UTC timestamp string.
        val ts = Instant.now().toString()
        val lat = loc.latitude
        val lon = loc.longitude
        // The Float accuracy is filtered for NaN or infinity first, then widened to Double.
        val accM: Double? = loc.accuracy.takeIf { !it.isInfinite() && !it.isNaN() }?.toDouble()
        if (nr != null) {
            // Altitude is sent only when the location reports one; otherwise it is null rather
            // than zero.
            val alt: Double? = if (loc.hasAltitude()) loc.altitude else null
            // registered is always true on this path, and the four trailing NrInfoJson arguments
            // are passed positionally as null.
            return MeasurementSamplePayload(
                recordedAt = ts,
                lat = lat,
                lon = lon,
                locationAccuracyM = accM,
                altitudeM = alt,
                plmn = plmn,
                rat = ratLabel,
                registered = true,
                lte = null,
                nr =
                    NrInfoJson(
                        ssRsrpDbm = nr.ssRsrp.validInt()?.toDouble(),
                        ssRsrqDb = nr.ssRsrq.validInt()?.toDouble(),
                        ssSinrDb = nr.ssSinr.validInt()?.toDouble(),
                        null,
                        null,
                        null,
                        null,
                    ),
                locationSource = locationSource,
                userDlKbps = userDlKbps,
                userUlKbps = userUlKbps,
                latencyMs = latencyMs,
            )
        }
        // The same altitude rule applies to the LTE branch.
        val alt: Double? = if (loc.hasAltitude()) loc.altitude else null
        val l = lte!!
        val rssnr: Double? =
            if (Build.VERSION.SDK_INT >= 30) {
                l.rssnr.validInt()?.toDouble()
            } else {
                null
            }
        // The LTE payload fills only RSRP, RSRQ and RSSNR; the other positional LteInfoJson
        // arguments are null.
        return MeasurementSamplePayload(
            recordedAt = ts,
            lat = lat,
            lon = lon,
            locationAccuracyM = accM,
            altitudeM = alt,
            plmn = plmn,
            rat = "LTE",
            registered = true,
            lte =
                LteInfoJson(
                    rsrpDbm = l.rsrp.validInt()?.toDouble(),
                    rsrqDb = l.rsrq.validInt()?.toDouble(),
                    null,
                    rssnrDb = rssnr,
                    null,
                    null,
                    null,
                    null,
                    null,
                ),
            nr = null,
            locationSource = locationSource,
            userDlKbps = userDlKbps,
            userUlKbps = userUlKbps,
            latencyMs = latencyMs,
        )
    }
}
