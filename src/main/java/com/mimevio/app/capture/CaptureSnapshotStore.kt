/*
 * Keeps the latest capture snapshot and a growing trail of points as observable state for the
 * whole process; update replaces the snapshot and extends the trail, and clear resets both.
 */
package com.mimevio.app.capture

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CaptureSnapshotStore {
    private val _snapshot = MutableStateFlow<CaptureSnapshot?>(null)
    val snapshot: StateFlow<CaptureSnapshot?> = _snapshot.asStateFlow()

    private val _trail = MutableStateFlow<List<TrailPoint>>(emptyList())
    val trail: StateFlow<List<TrailPoint>> = _trail.asStateFlow()

    fun update(value: CaptureSnapshot?) {
        _snapshot.value = value
        // A null snapshot, or one without RSRP, still replaces the current snapshot but adds no
        // trail point.
        if (value != null && value.rsrpDbm != null) {
            _trail.value = _trail.value + TrailPoint(
                value.lat, value.lon,
                value.rsrpDbm, value.plmn, value.rat,
            )
        }
    }

    fun initTrail(historical: List<TrailPoint>) {
        // History is loaded only into an empty trail, so points already added by update are never
        // overwritten.
        if (_trail.value.isEmpty()) _trail.value = historical
    }

    fun clear() {
        _snapshot.value = null
        _trail.value = emptyList()
    }
}
