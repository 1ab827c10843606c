package com.mimevio.app.locate

import android.location.Location
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellSignalStrengthNr

import com.mimevio.app.net.CellObservationJson
import com.mimevio.app.net.LocateRequest
import com.mimevio.app.net.SifiApi
import kotlin.coroutines.cancellation.CancellationException

class CellLocationEstimator(private val api: SifiApi) {

    /**
     * Takes a CellInfo list, sends the LTE/NR observations to the backend,
     * and returns a Location built from the backend's lat/lon estimate.
     * Returns null if there are no usable cells, the backend has no estimate, or the call fails.
     */
    suspend fun estimate(cells: List<CellInfo>, plmn: String): Location? {
        // Only LTE and NR cells are kept; fields reporting CellInfo.UNAVAILABLE become null rather
        // than sending the sentinel value.
        val observations = cells.mapNotNull { cell ->
            when (cell) {
                is CellInfoLte -> {
                    val id: CellIdentityLte = cell.cellIdentity
                    val sig = cell.cellSignalStrength
                    CellObservationJson(
                        plmn = plmn,
                        rat = "LTE",
                        pci = id.pci.takeIf { it != CellInfo.UNAVAILABLE },
                        earfcn = id.earfcn.takeIf { it != CellInfo.UNAVAILABLE },
                        nrArfcn = null,
                        tac = id.tac.takeIf { it != CellInfo.UNAVAILABLE },
                        rsrpDbm = sig.rsrp.takeIf { it != CellInfo.UNAVAILABLE }?.toDouble(),
                    )
                }
                is CellInfoNr -> {
                    val id = cell.cellIdentity as CellIdentityNr
                    val sig = cell.cellSignalStrength as CellSignalStrengthNr
                    CellObservationJson(
                        plmn = plmn,
                        rat = "NR",
                        pci = id.pci.takeIf { it != CellInfo.UNAVAILABLE },
                        earfcn = null,
                        nrArfcn = id.nrarfcn.takeIf { it != CellInfo.UNAVAILABLE },
                        tac = id.tac.takeIf { it != CellInfo.UNAVAILABLE },
                        rsrpDbm = sig.ssRsrp.takeIf { it != CellInfo.UNAVAILABLE }?.toDouble(),
                    )
                }
                else -> null
            }
        }

        // With no usable cells, the backend is never called.
        if (observations.isEmpty()) return null

        return try {
            val resp = api.locate(LocateRequest(observations))
            val body = resp.body()
            // A non-2xx response or a missing coordinate yields null; both lat and lon are
            // required.
            if (resp.isSuccessful && body?.lat != null && body.lon != null) {
                Location("cell").apply {
                    latitude = body.lat
                    longitude = body.lon
                    // With no accuracy from the backend, a wide 5000 m radius is used.
                    accuracy = body.accuracyM?.toFloat() ?: 5000f
                }
            } else null
        } catch (e: CancellationException) {
            // A cancelled caller is cancelled, not handed a null.
            throw e
        } catch (e: Exception) {
            // Any other exception from the request or parsing is swallowed, so callers only ever
            // see null on failure.
            null
        }
    }
}
