/*
 * Checks CaptureSnapshotStore's trail rules without Android. A reading with no RSRP updates the
 * snapshot but adds no trail point, while a reading with RSRP appends one point built from its
 * position, RSRP, operator and technology. initTrail seeds saved points only while the trail is
 * empty. The store is global, so the test clears it at the start and at the end.
 */
package com.mimevio.app.capture

import org.junit.Assert.assertEquals
import org.junit.Test

class CaptureSnapshotStoreTest {
    private fun reading(rsrp: Int?) = CaptureSnapshot(
        14.6, 121.0, 5f, "51503", "LTE", "LTE", rsrp, -10, 8.0, "RSSNR", "PCI 1", 0L,
    )

    @Test
    fun readingsWithoutRsrpAddNoPointAndHistoryOnlySeedsAnEmptyTrail() {
        CaptureSnapshotStore.clear()
        CaptureSnapshotStore.update(reading(null))
        assertEquals(emptyList<TrailPoint>(), CaptureSnapshotStore.trail.value)
        assertEquals(null, CaptureSnapshotStore.snapshot.value?.rsrpDbm)

        CaptureSnapshotStore.update(reading(-90))
        val live = listOf(TrailPoint(14.6, 121.0, -90, "51503", "LTE"))
        assertEquals(live, CaptureSnapshotStore.trail.value)
        // Ignored because the live trail already holds a point.
        CaptureSnapshotStore.initTrail(listOf(TrailPoint(1.0, 2.0, -100, "51502", "NR")))
        assertEquals(live, CaptureSnapshotStore.trail.value)

        CaptureSnapshotStore.clear()
        val saved = listOf(TrailPoint(1.0, 2.0, -100, "51502", "NR"))
        CaptureSnapshotStore.initTrail(saved)
        assertEquals(saved, CaptureSnapshotStore.trail.value)
        CaptureSnapshotStore.clear()
    }
}
