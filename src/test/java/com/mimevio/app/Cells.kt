package com.mimevio.app

import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder

/** Android's "unset" value for cell fields. */
const val UNSET = CellInfo.UNAVAILABLE

/** An LTE cell as the modem reports it, through Robolectric's builders; fields left out are unset. */
fun lteCell(
    registered: Boolean = true,
    mcc: String? = null,
    mnc: String? = null,
    pci: Int = UNSET,
    earfcn: Int = UNSET,
    tac: Int = UNSET,
    ci: Int = UNSET,
    bandwidthKhz: Int = UNSET,
    rsrp: Int = UNSET,
    rsrq: Int = UNSET,
    rssnr: Int = UNSET,
    cqi: Int = UNSET,
    timingAdvance: Int = UNSET,
): CellInfoLte =
    CellInfoLteBuilder.newBuilder()
        .setRegistered(registered)
        .setCellIdentity(
            CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setPci(pci).setEarfcn(earfcn)
                .setTac(tac).setCi(ci).setBandwidth(bandwidthKhz).build(),
        )
        .setCellSignalStrength(
            CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(rsrq).setRssnr(rssnr)
                .setCqi(cqi).setTimingAdvance(timingAdvance).build(),
        )
        .build()

/** An NR cell as the modem reports it, through Robolectric's builders; fields left out are unset. */
fun nrCell(
    registered: Boolean = true,
    mcc: String? = null,
    mnc: String? = null,
    pci: Int = UNSET,
    nrarfcn: Int = UNSET,
    tac: Int = UNSET,
    nci: Long = Long.MAX_VALUE,
    ssRsrp: Int = UNSET,
    ssRsrq: Int = UNSET,
    ssSinr: Int = UNSET,
): CellInfoNr =
    CellInfoNrBuilder.newBuilder()
        .setRegistered(registered)
        .setCellIdentity(
            CellIdentityNrBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setPci(pci).setNrarfcn(nrarfcn)
                .setTac(tac).setNci(nci).build(),
        )
        .setCellSignalStrength(
            CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(ssRsrp).setSsRsrq(ssRsrq).setSsSinr(ssSinr).build(),
        )
        .build()
