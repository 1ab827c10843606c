/*
 * Checks that DeviceCredentials.ensureRegistered returns an empty string when registration fails,
 * stores the token once registration succeeds and answers later calls from storage. The base-URL
 * system property points the app at a MockWebServer.
 */
package com.mimevio.app.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.mimevio.app.resetAppState
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceCredentialsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() = resetAppState()

    @Test
    fun aFailedRegistrationGivesEmptyThenALaterCallRegistersOnceAndKeepsTheToken() {
        MockWebServer().use { server ->
            System.setProperty("sifi.apiBaseUrl", server.url("/").toString())
            server.enqueue(MockResponse().setResponseCode(503))
            // The 503 gives "" rather than an exception.
            assertEquals("", runBlocking { DeviceCredentials.ensureRegistered(app) })

            server.enqueue(MockResponse().setBody("""{"device_token":"tok","device_install_id":"d"}"""))
            assertEquals("tok", runBlocking { DeviceCredentials.ensureRegistered(app) })
            assertEquals("tok", runBlocking { DeviceCredentials.ensureRegistered(app) })
            assertEquals("tok", DeviceCredentials.currentKey(app))
            // Two requests in all, the failed one and the successful one; the third call sent
            // none.
            assertEquals(2, server.requestCount)
        }
    }
}
