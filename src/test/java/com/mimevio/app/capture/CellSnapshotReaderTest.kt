/*
 * Exercises CellSnapshotReader.fromCells, which picks one serving cell from a cell list, turns the
 * rest into neighbours and builds display labels for technology, cell id and band. A registered
 * cell beats an unregistered one, and between registered cells NR beats LTE. The location's
 * accuracy and the caller's location source are copied into the snapshot.
 */
package com.mimevio.app.capture

import android.location.Location
import com.mimevio.app.lteCell
import com.mimevio.app.nrCell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CellSnapshotReaderTest {
    private val loc = Location("gps").apply {
        latitude = 14.6
        longitude = 121.0
        accuracy = 8f
    }
    private val lte = lteCell(
        mcc = "515", mnc = "03", pci = 101, earfcn = 1350, tac = 7, ci = 26000000, bandwidthKhz = 20000,
        rsrp = -95, rsrq = -11, rssnr = 12,
    )

    @Test
    fun registeredNrWinsOverRegisteredLteAndTheRestBecomeNeighbours() {
        val nr = nrCell(mcc = "515", mnc = "03", pci = 7, nrarfcn = 636000, nci = 123456L, ssRsrp = -88, ssSinr = 20)
        // Built without operator codes, so its neighbour entry has a null plmn.
        val other = lteCell(registered = false, pci = 202, earfcn = 9410, rsrp = -110)

        val s = CellSnapshotReader.fromCells(listOf(lte, nr, other), "51503", loc, "NRNSA")!!

        assertEquals("NRNSA", s.rat)
        assertEquals("5G (NRNSA)", s.ratDisplay)
        assertEquals("NCI 123456", s.cellIdDisplay)
        // NR-ARFCN 636000 falls in band n78.
        assertEquals("n78", s.bandLabel)
        assertEquals(636000, s.channel)
        assertEquals(-88, s.rsrpDbm)
        assertNull(s.rsrqDb)
        assertEquals(20.0, s.sinrDb!!, 0.0)
        assertEquals(2, s.neighborCells)
        // Neighbours keep the order of the input list; EARFCN 1350 lies in LTE band 3's range and
        // 9410 in band 28's.
        assertEquals(
            listOf(NeighborInfo("LTE", 101, "B3", -95, "51503"), NeighborInfo("LTE", 202, "B28", -110, null)),
            s.neighbors,
        )
    }

    @Test
    fun registeredLteWinsOverUnregisteredNrAndSplitsTheEci() {
        val idle = nrCell(registered = false, pci = 9, nrarfcn = 636000, ssRsrp = -80)

        // The NR hint loses here because the only NR cell is not registered.
        val s = CellSnapshotReader.fromCells(listOf(idle, lte), "51503", loc, "NR", "cell")!!

        assertEquals("LTE", s.rat)
        // The eNB and cell numbers are split from the ECI: 26000000 / 256 = 101562 and 26000000 %
        // 256 = 128.
        assertEquals("ECI 26000000 · eNB 101562 · cell 128", s.cellIdDisplay)
        assertEquals("B3", s.bandLabel)
        assertEquals(1350, s.channel)
        assertEquals(-95, s.rsrpDbm)
        assertEquals(-11, s.rsrqDb)
        assertEquals(12.0, s.sinrDb!!, 0.0)
        assertEquals(20000, s.bandwidthKhz)
        // Values the modem left unset become null.
        assertNull(s.cqi)
        assertNull(s.timingAdvance)
        assertEquals(8f, s.accuracyM)
        assertEquals("cell", s.locationSource)
        assertEquals(listOf(NeighborInfo("NR", 9, "n78", -80, null)), s.neighbors)
        // With no LTE / NR cell there is no snapshot.
        assertNull(CellSnapshotReader.fromCells(emptyList(), "51503", loc, "LTE"))
    }
}
