package com.mimevio.app

import androidx.work.impl.WorkManagerImpl
import com.mimevio.app.capture.CaptureSnapshotStore
import com.mimevio.app.data.SifiDatabase

/**
 * Robolectric gives every test a new Application but keeps static state: each test starts from a
 * new database, an uninitialised WorkManager and an empty capture store, as a fresh app would.
 */
fun resetAppState() {
    for ((owner, field) in listOf(SifiDatabase::class.java to "instance", WorkManagerImpl::class.java to "sDefaultInstance")) {
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    CaptureSnapshotStore.clear()
    System.clearProperty("sifi.apiBaseUrl")
}
