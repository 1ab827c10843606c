/*
 * Test helpers that undo the static state one test leaves behind and put the shadowed phone on a
 * working mobile connection.
 */
package com.mimevio.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.work.impl.WorkManagerImpl
import com.mimevio.app.capture.CaptureSnapshotStore
import com.mimevio.app.data.SifiDatabase
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Robolectric gives every test a new Application but keeps static state: each test starts from a
 * new database, an uninitialised WorkManager and an empty capture store, as a fresh app would.
 */
fun resetAppState() {
    // Both singletons are cleared by reflection on their private static fields, so the next get
    // builds them against the new test's Application. If a field is renamed, getDeclaredField
    // throws NoSuchFieldException.
    for ((owner, field) in listOf(SifiDatabase::class.java to "instance", WorkManagerImpl::class.java to "sDefaultInstance")) {
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    WorkManagerImpl.setDelegate(null)
    CaptureSnapshotStore.clear()
    // Clearing the property sends BuildConfig back to its default base URL for the next test.
    System.clearProperty("sifi.apiBaseUrl")
}

/**
 * Puts the phone on mobile data (Robolectric starts it offline), so that WorkManager's own
 * scheduler runs the upload once its network constraint holds, as on a phone.
 */
fun mobileData(context: Context) {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(connectivity).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED,
        ),
    )
    // Both the legacy NetworkInfo and the active network's capabilities are set, so a connectivity
    // check through either API sees a validated cellular connection with internet.
    shadowOf(connectivity).setNetworkCapabilities(
        connectivity.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        },
    )
}
