package com.mimevio.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.mimevio.app.BuildConfig
import com.mimevio.app.data.OutboxEntity
import com.mimevio.app.data.SifiDatabase
import com.mimevio.app.net.CallSessionBatchPayload
import com.mimevio.app.net.DeviceCredentials
import com.mimevio.app.net.MeasurementBatchPayload
import com.mimevio.app.net.SifiApi
import com.mimevio.app.net.buildOkHttp
import com.mimevio.app.net.buildRetrofit
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * Drains the local outbox to the Sifi server.
 *
 *  - POSTs the pending set (up to 50 rows) per run,
 *  - never retries forever — a permanent client error deletes the row rather
 *    than retrying it indefinitely.
 */
class UploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    private val moshi by lazy { Moshi.Builder().add(KotlinJsonAdapterFactory()).build() }

    private val api by lazy {
        val retrofit = buildRetrofit(BuildConfig.API_BASE_URL, buildOkHttp {
            DeviceCredentials.currentKey(applicationContext)
        })
        retrofit.create(SifiApi::class.java)
    }

    override suspend fun doWork(): Result {
        val outboxDao = SifiDatabase.get(applicationContext).outboxDao()
        // At most 50 rows go per run. Any rows left over keep count() above zero at the end, so
        // the run returns retry and a later run sends them.
        val pending = outboxDao.pending(limit = 50)
        if (pending.isEmpty()) return Result.success()

        // Make sure this device has an issued key before trying to upload.
        val key = DeviceCredentials.ensureRegistered(applicationContext)
        // A blank key retries without touching any row.
        if (key.isBlank()) return Result.retry()

        var hadError = false
        for (row in pending) {
            try {
                postRow(row)
                // The row is deleted only after the POST succeeds. If the process stops between
                // the two calls, the row is sent again.
                outboxDao.deleteById(row.id)
            } catch (http: HttpException) {
                // An expired key (401) is forgotten, so the next run registers again.
                if (http.code() == 401) DeviceCredentials.forget(applicationContext)
                if (http.code() in 400..499 && http.code() !in setOf(401, 408, 429)) {
                    // Permanent client error (malformed payload):
                    // drop it rather than retrying forever.
                    outboxDao.deleteById(row.id)
                } else {
                    // Server errors, an expired key, a timeout or a rate limit pass: the row
                    // is kept and the run retries.
                    hadError = true
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: IllegalStateException) {
                // Bad JSON and unknown kinds land here, because error() throws
                // IllegalStateException. Such a row never posts, so it is dropped.
                outboxDao.deleteById(row.id)
            } catch (_: Exception) {
                // Network failures: the row is kept and the run retries.
                hadError = true
            }
        }
        // If anything failed or is still in the outbox, ask WorkManager to retry.
        return if (hadError || outboxDao.count() > 0) Result.retry() else Result.success()
    }

    private suspend fun postRow(row: OutboxEntity) {
        val response = when (row.kind) {
            "MEASUREMENT" -> {
                // A parse failure of any kind becomes error()'s IllegalStateException.
                val payload = runCatching {
                    moshi.adapter(MeasurementBatchPayload::class.java)
                        .fromJson(row.payload)
                }.getOrNull()
                    ?: error("bad measurement json")
                api.postMeasurements(payload)
            }
            "CALL_SESSIONS" -> {
                val payload = runCatching {
                    moshi.adapter(CallSessionBatchPayload::class.java)
                        .fromJson(row.payload)
                }.getOrNull()
                    ?: error("bad call json")
                api.postCallSessions(payload)
            }
            else -> error("unknown kind ${row.kind}")
        }
        // Turning a non-2xx response into HttpException lets doWork sort it by status code, the
        // same way as a thrown error.
        if (!response.isSuccessful) throw HttpException(response)
    }
}
