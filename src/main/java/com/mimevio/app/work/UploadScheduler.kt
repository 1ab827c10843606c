/*
 * Keeps at most one upload request under a single unique name. Each call builds a new request
 * whose only constraint is a connected network, so with no network the request waits instead of
 * running and failing.
 */
package com.mimevio.app.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/** Schedules [UploadWorker] to drain the outbox as soon as a network is available. */
object UploadScheduler {
    private const val WORK_NAME = "sifi-upload"

    /**
     * Unique work: a new request replaces the pending one, so a run waiting out its retry backoff
     * goes at once (the Map's "Upload N"). A run under way is stopped and the new one sends what it
     * left; the server takes a measurement batch once, by its client_batch_id.
     */
    fun enqueueNow(context: Context) {
        // Nothing else is set, so the request uses WorkManager's default backoff and no initial
        // delay.
        val request = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }
}
