/*
 * Runs SpeedTester's ping, download and upload against a MockWebServer whose dispatcher routes by
 * path. Each ping advances the Robolectric device clock by a set amount, so the measured times are
 * exact. The download status can be switched mid-test to force a failure.
 */
package com.mimevio.app.net

import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SpeedTesterTest {
    @Test
    fun pingKeepsTheFastestTryTransfersGiveRatesAndADownloadErrorThrows() {
        // Three ping delays; removeFirst throws once they are used up, so the tester may make at
        // most three pings here.
        val pingMs = ArrayDeque(listOf(30L, 10L, 20L))
        var downloadStatus = 200
        MockWebServer().use { server ->
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = when {
                    request.path!!.startsWith("/v1/speedtest/ping") -> {
                        // Each ping takes its time on the device clock.
                        ShadowSystemClock.advanceBy(Duration.ofMillis(pingMs.removeFirst()))
                        MockResponse().setBody("pong")
                    }
                    request.path!!.startsWith("/v1/speedtest/download") ->
                        MockResponse().setResponseCode(downloadStatus).setBody(Buffer().write(ByteArray(1_000_000)))
                    else -> MockResponse().setBody("""{"received":${request.bodySize}}""")
                }
            }
            val tester = SpeedTester(OkHttpClient(), server.url("/").toString())

            // The fastest of 30, 10 and 20 ms is kept.
            assertEquals(10L, tester.measurePing())
            // 1,000,000 bytes is 8,000,000 bits, so this bound holds whenever the transfer is
            // timed at no more than one second.
            assertTrue(tester.measureDownload() >= 8_000_000.0)
            assertTrue(tester.measureUpload() > 0.0)
            assertEquals(8_060_928L, server.takeRequestsUntil("/v1/speedtest/upload").bodySize)

            downloadStatus = 500
            // A non-200 download status makes measureDownload throw IllegalStateException.
            assertThrows(IllegalStateException::class.java) { tester.measureDownload() }
        }
    }

    private fun MockWebServer.takeRequestsUntil(path: String): RecordedRequest {
        // takeRequest blocks until a request is recorded, so this skips earlier requests and waits
        // until the one with the given path arrives.
        while (true) takeRequest().let { if (it.path == path) return it }
    }
}
