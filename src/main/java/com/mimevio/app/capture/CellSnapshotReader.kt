package com.mimevio.app.capture

import android.location.Location
import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellSignalStrengthNr
import com.mimevio.app.util.RadioBands

/**
 * Builds a [CaptureSnapshot] from the current [CellInfo] list plus the given location.
 * Only LTE / NR cells are used; other RATs are ignored.
 */
object CellSnapshotReader {

    /** Treat Android's “unset” sentinel as missing so it is not stored as a garbage value. */
    private fun validInt(value: Int): Int? =
        if (value == Int.MAX_VALUE) null else value

    /**
     * Both extremes of Long count as unset, so neither one is ever shown as an NCI.
     */
    private fun validLong(value: Long): Long? =
        if (value == Long.MAX_VALUE || value == Long.MIN_VALUE) null else value

    /**
     * Picks the serving cell (registered NR, then registered LTE, then any NR / LTE) and
     * builds a snapshot from it. Returns null if nothing usable is available.
     */
    fun fromCells(
        cells: List<CellInfo>,
        plmn: String,
        loc: Location,
        ratLabel: String,
        locationSource: String = "gps",
    ): CaptureSnapshot? {
        // An empty list returns null straight away. The selection chain below would also end in
        // null.
        if (cells.isEmpty()) return null

        // Prefer the registered cell when the modem reports it; otherwise fall back to
        // the first visible NR / LTE cell so devices that omit isRegistered still work.
        val registered = cells.filter { it.isRegistered }
        // A registered cell always wins over an unregistered one. Within each group NR is checked
        // before LTE.
        val serving =
            registered.firstOrNull { it is CellInfoNr }
                ?: registered.firstOrNull { it is CellInfoLte }
                ?: cells.firstOrNull { it is CellInfoNr }
                ?: cells.firstOrNull { it is CellInfoLte }
                ?: return null

        // Every other LTE / NR cell the modem reported, excluding the serving entry by identity.
        val neighbors =
            cells
                .filter { it !== serving && (it is CellInfoLte || it is CellInfoNr) }
                .mapNotNull { it.toNeighborInfo() }

        // This counts only neighbors that mapped to a row. The filter above already keeps just LTE
        // / NR cells, so no row is dropped here.
        val neighborCount = neighbors.size

        // A NaN or infinite accuracy becomes null, so it is never stored as a number.
        val locAccuracy =
            loc.accuracy.takeIf { !it.isInfinite() && !it.isNaN() }

        // One timestamp is taken before branching, so both RAT branches stamp the same moment.
        val capturedAt = System.currentTimeMillis()

        return when (serving) {
            is CellInfoLte -> {
                // CellInfoLte already returns the LTE identity and signal types.
                val sig = serving.cellSignalStrength
                val ident = serving.cellIdentity

                // eNB and cell components are derived from the ECI by /256 and remainder.
                val ci = validInt(ident.ci)
                // For example, ECI 26000000 gives eNB 101562 and cell 128. When ECI is unset the
                // PCI is used, and when both are unset cellId is null.
                val cellId =
                    ci?.let { "ECI $it · eNB ${it / 256} · cell ${it % 256}" }
                        ?: validInt(ident.pci)?.let { "PCI $it" }
                val earfcn = validInt(ident.earfcn)
                val rsrpVal = validInt(sig.rsrp)
                val rsrqVal = validInt(sig.rsrq)
                // RSSNR is read only on API 30 and above. Below that it stays null.
                val rssnrDb =
                    if (Build.VERSION.SDK_INT >= 30) {
                        validInt(sig.rssnr)?.toDouble()
                    } else {
                        null
                    }

                // Only the LTE branch fills bandwidth, timing advance and CQI.
                CaptureSnapshot(
                    lat = loc.latitude,
                    lon = loc.longitude,
                    accuracyM = locAccuracy,
                    plmn = plmn,
                    rat = "LTE",
                    ratDisplay = "LTE",
                    rsrpDbm = rsrpVal,
                    rsrqDb = rsrqVal,
                    sinrDb = rssnrDb,
                    sinrLabel = "RSSNR",
                    cellIdDisplay = cellId,
                    updatedAtEpochMs = capturedAt,
                    bandLabel = RadioBands.label(earfcn?.let { RadioBands.lteBandFromEarfcn(it) }, isNr = false),
                    channel = earfcn,
                    bandwidthKhz = validInt(ident.bandwidth),
                    timingAdvance = validInt(sig.timingAdvance),
                    cqi = validInt(sig.cqi),
                    neighborCells = neighborCount,
                    neighbors = neighbors,
                    locationSource = locationSource,
                )
            }
            is CellInfoNr -> {
                // CellInfoNr returns the generic signal and identity types, so they are cast to
                // the NR subclasses here.
                val sig = serving.cellSignalStrength as CellSignalStrengthNr
                // Prefer NCI when reported, otherwise PCI.
                val nr = serving.cellIdentity as CellIdentityNr
                val nci = validLong(nr.nci)
                val cellId =
                    nci?.let { "NCI $it" }
                        ?: validInt(nr.pci)?.let { "PCI $it" }
                // The NR-ARFCN is stored in the earfcn field of the snapshot.
                val arfcn = validInt(nr.nrarfcn)
                val ssRsrp = validInt(sig.ssRsrp)
                val ssRsrq = validInt(sig.ssRsrq)
                val ssSinrDb = validInt(sig.ssSinr)?.toDouble()

                // A ratLabel of "X" gives the ratDisplay "5G (X)". Bandwidth, timing advance and CQI
                // are left unset on this path.
                CaptureSnapshot(
                    lat = loc.latitude,
                    lon = loc.longitude,
                    accuracyM = locAccuracy,
                    plmn = plmn,
                    rat = ratLabel,
                    ratDisplay = "5G ($ratLabel)",
                    rsrpDbm = ssRsrp,
                    rsrqDb = ssRsrq,
                    sinrDb = ssSinrDb,
                    sinrLabel = "SS-SINR",
                    cellIdDisplay = cellId,
                    updatedAtEpochMs = capturedAt,
                    bandLabel = RadioBands.label(arfcn?.let { RadioBands.nrBandFromArfcn(it) }, isNr = true),
                    channel = arfcn,
                    neighborCells = neighborCount,
                    neighbors = neighbors,
                    locationSource = locationSource,
                )
            }
            else -> null
        }
    }

    /**
     * PLMN from a [android.telephony.CellIdentity]'s mobile country + network code.
     * `null` when the modem withheld either component or the result is shorter than five
     * digits, which leaves the neighbor carrier unlabeled rather than showing a half-formed value.
     */
    private fun cellPlmn(
        mcc: String?,
        mnc: String?,
    ): String? {
        // An absent or empty MCC or MNC gives no PLMN rather than a partial one.
        if (mcc.isNullOrEmpty() || mnc.isNullOrEmpty()) return null
        val plmn = mcc + mnc
        // For example, "001" + "01" gives "00101", which is kept. A joined result of three digits,
        // such as "31" + "0", is dropped.
        return if (plmn.length < 5) null else plmn
    }

    /**
     * Project one non-serving LTE / NR [CellInfo] into a [NeighborInfo] row.
     * Returns `null` only for RATs that aren't LTE / NR
     * (the caller filters them out before this is reached anyway).
     */
    private fun CellInfo.toNeighborInfo(): NeighborInfo? =
        when (this) {
            is CellInfoLte -> {
                val id = cellIdentity
                val sig = cellSignalStrength
                val earfcn = validInt(id.earfcn)
                NeighborInfo(
                    rat = "LTE",
                    pci = validInt(id.pci),
                    bandLabel = RadioBands.label(earfcn?.let { RadioBands.lteBandFromEarfcn(it) }, isNr = false),
                    rsrpDbm = validInt(sig.rsrp),
                    plmn = cellPlmn(id.mccString, id.mncString),
                )
            }
            is CellInfoNr -> {
                val id = cellIdentity as CellIdentityNr
                val sig = cellSignalStrength as CellSignalStrengthNr
                val nrarfcn = validInt(id.nrarfcn)
                NeighborInfo(
                    rat = "NR",
                    pci = validInt(id.pci),
                    bandLabel = RadioBands.label(nrarfcn?.let { RadioBands.nrBandFromArfcn(it) }, isNr = true),
                    rsrpDbm = validInt(sig.ssRsrp),
                    plmn = cellPlmn(id.mccString, id.mncString),
                )
            }
            else -> null
        }
}
