/*
 * Exercises the upload path, in which UploadWorker registers the device once for a token and then
 * posts each outbox batch with it. The first test runs the scheduled unique work on a synchronous
 * test WorkManager against StubServer. The second uses WorkManager's real scheduler to show that
 * UploadScheduler.enqueueNow sends while a failed run waits in backoff. The third calls doWork
 * directly against MockWebServer to pin down which response codes drop a row, keep it or end the
 * run early.
 */
package com.mimevio.app.work

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.mimevio.app.StubServer
import com.mimevio.app.data.OutboxEntity
import com.mimevio.app.data.OutboxRepository
import com.mimevio.app.data.SifiDatabase
import com.mimevio.app.mobileData
import com.mimevio.app.net.CallSessionBatchPayload
import com.mimevio.app.net.CallSessionJson
import com.mimevio.app.net.LteInfoJson
import com.mimevio.app.net.MeasurementBatchPayload
import com.mimevio.app.net.MeasurementSamplePayload
import com.mimevio.app.resetAppState
import com.mimevio.app.util.InstallIds
import com.mimevio.app.waitFor
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use fetches the DAO from SifiDatabase.get again instead of keeping one
     * obtained before setUp ran.
     */
    private val outbox get() = SifiDatabase.get(app).outboxDao()

    @Before fun setUp() = resetAppState()

    @Test
    fun queuedBatchesAreSentAfterOneRegistrationAndLeaveTheOutbox() {
        StubServer().use { stub ->
            WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            val id = InstallIds.deviceInstallId(app)
            val sample = MeasurementSamplePayload(
                "2026-12-01T10:00:00Z", 14.6, 121.0, 5.0, null, "51503", "LTE", true,
                LteInfoJson(-90.0, -10.0, null, 8.0, null, 1350, 101, 7, 26000000L), null,
            )
            val call = CallSessionJson("2026-12-01T10:00:00Z", "2026-12-01T10:01:00Z", 60_000, "51503", "out", true, false)
            runBlocking {
                OutboxRepository.enqueueMeasurement(app, MeasurementBatchPayload(id, "m1", "0.1.0", "2026-12-01T10:00:01Z", listOf(sample)))
                OutboxRepository.enqueueCallSessions(app, CallSessionBatchPayload(id, "c1", listOf(call)))
            }
            // Both enqueue calls schedule the same unique work name, so exactly one WorkInfo must
            // exist; single fails otherwise.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sifi-upload").get().single()
            // The test driver holds the work until its constraints are declared met, and only then
            // does it run.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)

            waitFor { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
            assertEquals(0L, runBlocking { outbox.count() })
            // There are two batches but one registration, because the token from the first post is
            // reused for the second.
            assertEquals(1, stub.requests.count { "POST /v1/devices/register" in it })
            assertEquals(1, stub.requests.count { "POST /v1/measurements/batch HTTP/1.1\" 200" in it })
            assertEquals(1, stub.requests.count { "POST /v1/call-sessions/batch HTTP/1.1\" 200" in it })
        }
    }

    @Test
    fun uploadNowSendsAtOnceWhileAFailedRunWaitsOutItsBackoff() {
        // WorkManager's own scheduler, whose retry backoff waits on the device clock (standing still here).
        mobileData(app)
        fun upload() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sifi-upload").get().single()
        // The server is not up yet: nothing listens on this port, so the first run ends in retry.
        System.setProperty("sifi.apiBaseUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        runBlocking { OutboxRepository.enqueueMeasurement(app, MeasurementBatchPayload("d", "m1", "0.1.0", "2026-12-01T10:00:01Z", emptyList())) }
        // One attempt and a return to ENQUEUED means the failed run asked for a retry and is now
        // waiting out its backoff.
        waitFor { upload().runAttemptCount == 1 && upload().state == WorkInfo.State.ENQUEUED }

        StubServer().use { stub ->
            UploadScheduler.enqueueNow(app)
            waitFor { runBlocking { outbox.count() } == 0L }
            assertEquals(1, stub.requests.count { "POST /v1/measurements/batch HTTP/1.1\" 200" in it })
        }
    }

    @Test
    fun permanentClientErrorsDropRowsOtherErrorsKeepThemAndAFailedRegistrationTouchesNone() {
        MockWebServer().use { server ->
            System.setProperty("sifi.apiBaseUrl", server.url("/").toString())
            runBlocking {
                outbox.insert(OutboxEntity(kind = "MEASUREMENT", payload = """{"device_install_id":"d","client_batch_id":"m","captured_at_client":"t","samples":[]}""", createdAt = 1))
                outbox.insert(OutboxEntity(kind = "CALL_SESSIONS", payload = """{"device_install_id":"d","client_batch_id":"c","sessions":[]}""", createdAt = 2))
            }

            server.enqueue(MockResponse().setResponseCode(500))
            // Registration gets the 500, so the run retries without posting anything: one request
            // is made and both rows stay queued.
            assertEquals(Result.retry(), runBlocking { TestListenableWorkerBuilder<UploadWorker>(app).build().doWork() })
            assertEquals(2L, runBlocking { outbox.count() })
            assertEquals(1, server.requestCount)

            server.enqueue(MockResponse().setBody("""{"device_token":"tok","device_install_id":"d"}"""))
            server.enqueue(MockResponse().setResponseCode(400))
            server.enqueue(MockResponse().setResponseCode(503))
            // In this run registration succeeds. The measurement post gets 400 and its row is
            // dropped, while the call-sessions post gets 503 and its row stays.
            assertEquals(Result.retry(), runBlocking { TestListenableWorkerBuilder<UploadWorker>(app).build().doWork() })
            assertEquals("CALL_SESSIONS", runBlocking { outbox.pending() }.single().kind)
            // Skip the failed and the successful registration requests; the third request is the
            // measurement post, which carries the new token.
            server.takeRequest()
            server.takeRequest()
            assertEquals("tok", server.takeRequest().getHeader("X-API-Key"))

            // A rate limit and an expired key keep the row; the expired key is registered again
            // before the next post.
            for (code in listOf(429, 401)) server.enqueue(MockResponse().setResponseCode(code))
            // Each run posts the remaining row with the stored token without registering again.
            // The first run gets 429, the second gets 401, and both end in retry.
            repeat(2) { assertEquals(Result.retry(), runBlocking { TestListenableWorkerBuilder<UploadWorker>(app).build().doWork() }) }
            server.enqueue(MockResponse().setBody("""{"device_token":"tok2","device_install_id":"d"}"""))
            server.enqueue(MockResponse().setBody("""{"accepted":0}"""))
            assertEquals(Result.success(), runBlocking { TestListenableWorkerBuilder<UploadWorker>(app).build().doWork() })
            // Skip the 503, 429 and 401 posts and the second registration; the fifth request is
            // the post that succeeded.
            repeat(4) { server.takeRequest() }
            assertEquals("tok2", server.takeRequest().getHeader("X-API-Key"))
        }
    }
}
