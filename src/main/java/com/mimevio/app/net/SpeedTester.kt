/*
 * Runs a three-phase HTTP speed test (ping, then download, then upload) on the IO dispatcher
 * against paths under one base URL, and packs the figures into a Result. run calls the phases in
 * that fixed order and reports each phase name to the callback just before it starts. Download and
 * upload each stop at their byte target or after 12 seconds, whichever comes first. Each turns
 * bytes and elapsed milliseconds into bits per second. Their failures throw, while ping failures
 * are swallowed.
 */
package com.mimevio.app.net

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import java.time.Instant

/**
 * Minimal HTTP speed test client.
 * Measures ping + raw download/upload throughput against the given base URL.
 */
class SpeedTester(
    private val client: OkHttpClient,
    baseUrl: String,
) {
    /**
     * Stripping trailing slashes keeps "$base/v1/..." free of a doubled slash.
     */
    private val base = baseUrl.trimEnd('/')

    data class Result(
        val startedAtIso: String,
        val pingMs: Long?,
        val downloadBps: Double,
        val uploadBps: Double,
        val durationMs: Int,
    )

    /**
     * onPhase runs inside the IO context, so it is not on the caller's thread, and any exception
     * from download or upload propagates out of run.
     */
    suspend fun run(onPhase: (String) -> Unit = {}): Result = withContext(Dispatchers.IO) {
        val startedAt = Instant.now().toString()
        val t0 = SystemClock.elapsedRealtime()

        onPhase("Ping…")
        val ping = measurePing()
        onPhase("Download…")
        val downBps = measureDownload()
        onPhase("Upload…")
        val upBps = measureUpload()
        val t1 = SystemClock.elapsedRealtime()
        // durationMs is the wall time of all three phases together.
        Result(startedAt, ping, downBps, upBps, (t1 - t0).toInt())
    }

    /**
     * Each of the three attempts times a full round trip, including reading the body. runCatching
     * discards any failure, so the result is null only when every attempt fails.
     */
    fun measurePing(): Long? {
        var best: Long? = null
        repeat(3) {
            runCatching {
                val start = SystemClock.elapsedRealtime()
                client.newCall(
                    Request.Builder()
                        .url("$base/v1/speedtest/ping")
                        .build(),
                ).execute().use { resp ->
                    resp.body?.bytes()
                }
                val end = SystemClock.elapsedRealtime()
                val ms = end - start
                // Long.MAX_VALUE as the fallback makes the first successful attempt always win.
                if (ms < (best ?: Long.MAX_VALUE)) best = ms
            }
        }
        return best
    }

    fun measureDownload(): Double {
        val req = Request.Builder()
            .url("$base/v1/speedtest/download?bytes=$DOWNLOAD_BYTES")
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                error("download HTTP ${resp.code}")
            }
            val body = resp.body?.source() ?: error("empty download body")
            val input = body.inputStream()
            val buf = ByteArray(64 * 1024)
            var total = 0L
            val t0 = SystemClock.elapsedRealtime()
            while (true) {
                // The cap is checked before each read, so a read that blocks past 12 s still
                // counts.
                if (SystemClock.elapsedRealtime() - t0 >= PHASE_CAP_MS) break
                val n = input.read(buf)
                if (n < 0) break
                total += n
            }
            val dt = (SystemClock.elapsedRealtime() - t0).coerceAtLeast(1)
            check(total > 0) { "no download bytes received" }
            // Bytes times 8 gives bits, and times 1000 per ms gives bits per second. For example,
            // 16,000,000 bytes in 4,000 ms gives 32,000,000 bps.
            return total * 8000.0 / dt
        }
    }

    fun measureUpload(): Double {
        // Captured by writeTo and read only after the call completes.
        var bytes = 0L
        var elapsedMs = 1L
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = "application/octet-stream".toMediaType()

            override fun writeTo(sink: BufferedSink) {
                val chunk = ByteArray(64 * 1024)
                val t0 = SystemClock.elapsedRealtime()
                var remaining = UPLOAD_BYTES
                var sent = 0L
                // Only whole 64 KiB zero-filled chunks are written, so an uncapped run sends 123
                // chunks, 8,060,928 bytes.
                while (remaining > 0 && (SystemClock.elapsedRealtime() - t0) < PHASE_CAP_MS) {
                    sink.write(chunk)
                    sink.flush()
                    sent += chunk.size
                    remaining -= chunk.size
                }
                bytes = sent
                // Only body writing is timed, not waiting for the response.
                elapsedMs = (SystemClock.elapsedRealtime() - t0).coerceAtLeast(1L)
            }
        }
        val req = Request.Builder()
            .url("$base/v1/speedtest/upload")
            .post(body)
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                error("upload HTTP ${resp.code}")
            }
            resp.body?.bytes()
        }
        check(bytes != 0L) { "no upload bytes sent" }
        return bytes * 8000.0 / elapsedMs
    }

    companion object {
        private const val DOWNLOAD_BYTES = 16_000_000
        private const val UPLOAD_BYTES = 8_000_000L
        private const val PHASE_CAP_MS = 12_000L
    }
}
