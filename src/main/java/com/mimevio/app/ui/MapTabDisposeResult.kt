/*
 * Cleans up the map tab effect by first removing the lifecycle observer from its owner and then
 * detaching the osmdroid MapView.
 */
package com.mimevio.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.osmdroid.views.MapView

class MapTabDisposeResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDetach()
    }
}
