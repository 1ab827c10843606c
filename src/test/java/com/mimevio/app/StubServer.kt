/*
 * Starts the stub HTTP server as a child python3 process for tests that need real upload and
 * lookup round trips, and provides waitFor to pump Robolectric's main looper while background work
 * finishes. A StubServer is ready once its constructor returns. Tests hold it in a use block, so
 * close stops the process and removes the base-URL property again.
 */
package com.mimevio.app

import android.content.Context
import android.os.Looper
import com.mimevio.app.net.DeviceCredentials
import com.mimevio.app.net.LteInfoJson
import com.mimevio.app.net.MeasurementBatchPayload
import com.mimevio.app.net.MeasurementSamplePayload
import com.mimevio.app.net.SifiApi
import com.mimevio.app.net.buildOkHttp
import com.mimevio.app.net.buildRetrofit
import java.io.File
import java.time.Instant
import java.util.UUID
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/**
 * Runs stubs/sifi_server.py on a free local port and points the app at it (BuildConfig's
 * sifi.apiBaseUrl). [requests] holds the request lines the server logged, e.g.
 * "POST /v1/speedtests HTTP/1.1" 200.
 */
class StubServer : AutoCloseable {
    /**
     * Binds an ephemeral port only to learn a free number, then releases it so the script can bind
     * that port.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    val requests = CopyOnWriteArrayList<String>()
    /**
     * The process starts while the object is being built, so each instance owns one server until
     * close.
     */
    private val process = ProcessBuilder("python3", File("stubs/sifi_server.py").absolutePath, "$port").start()

    init {
        Thread {
            // The server writes its log lines to stderr, and a daemon thread collects them, so the
            // thread cannot keep the JVM alive. The list is copy-on-write because tests read it
            // from their own thread while this one appends.
            process.errorStream.bufferedReader().forEachLine { requests.add(it) }
        }.apply { isDaemon = true }.start()
        // Blocks until the script prints its first line on stdout, so callers never reach a server
        // that is not yet listening; the base URL is published only after that.
        process.inputStream.bufferedReader().readLine()
        System.setProperty("sifi.apiBaseUrl", url)
    }

    /** Uploads [count] LTE samples of one cell at one spot, through the app's API and key. */
    suspend fun upload(context: Context, count: Int, lat: Double, lon: Double, deviceId: String = "other") {
        // Registers first so currentKey has a key to attach to the upload request.
        DeviceCredentials.ensureRegistered(context)
        val api = buildRetrofit(url, buildOkHttp { DeviceCredentials.currentKey(context) }).create(SifiApi::class.java)
        // Timestamps the batch a minute in the past.
        val now = Instant.now().minusSeconds(60).toString()
        val sample = MeasurementSamplePayload(
            now, lat, lon, 5.0, null, "51503", "LTE", true,
            LteInfoJson(-90.0, null, null, null, null, 1350, 101, 7, 26000000L), null,
        )
        // Every sample in the batch is the same object, and each batch gets a fresh random id.
        api.postMeasurements(MeasurementBatchPayload(deviceId, UUID.randomUUID().toString(), "0.1.0", now, List(count) { sample }))
    }

    override fun close() {
        process.destroy()
        System.clearProperty("sifi.apiBaseUrl")
    }
}

/** Lets the main looper and background threads run until [done] holds, for at most 20 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        // After 20 s this throws IllegalStateException with the message "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling the main looper runs main-thread work that Robolectric would otherwise hold back,
        // and the short sleep gives background threads time to progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
