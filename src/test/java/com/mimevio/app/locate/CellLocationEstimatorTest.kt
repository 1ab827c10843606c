/*
 * Drives CellLocationEstimator against a MockWebServer through the app's Retrofit SifiApi. An
 * empty cell list returns null without sending any request, and an HTTP error also returns null. A
 * successful answer becomes a Location whose accuracy is 5000 m when the response gives none.
 */
package com.mimevio.app.locate

import com.mimevio.app.lteCell
import com.mimevio.app.net.SifiApi
import com.mimevio.app.net.buildRetrofit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CellLocationEstimatorTest {
    @Test
    fun noCellMakesNoCallAnErrorGivesNullAndAMissingAccuracyGives5000m() {
        MockWebServer().use { server ->
            val estimator = CellLocationEstimator(buildRetrofit(server.url("/").toString(), OkHttpClient()).create(SifiApi::class.java))
            val cells = listOf(lteCell(pci = 101, earfcn = 1350, tac = 7, rsrp = -95))

            assertNull(runBlocking { estimator.estimate(emptyList(), "51503") })
            assertEquals(0, server.requestCount)

            server.enqueue(MockResponse().setResponseCode(404))
            assertNull(runBlocking { estimator.estimate(cells, "51503") })

            server.enqueue(MockResponse().setBody("""{"lat":14.6,"lon":121.0,"source":"cell"}"""))
            val loc = runBlocking { estimator.estimate(cells, "51503") }!!
            assertEquals(14.6, loc.latitude, 0.0)
            assertEquals(5000f, loc.accuracy)
            // Drops the recorded 404 request so the next take returns the request that succeeded.
            server.takeRequest()
            val body = server.takeRequest().body.readUtf8()
            // The request body carries the LTE cell's PCI and EARFCN as JSON fields; the body
            // itself is passed as the assertion message.
            assertTrue(body, body.contains("\"pci\":101") && body.contains("\"earfcn\":1350") && !body.contains("nr_arfcn\":1"))
        }
    }
}
