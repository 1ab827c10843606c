/*
 * Reads the system property on every access, so setting or clearing it mid-run changes the next
 * URL read.
 */
package com.mimevio.app

/**
 * Build settings, as an Android build would generate them. API_BASE_URL is the Sifi server that
 * every call goes to; a run or a test points the app at another one with the JVM system property
 * sifi.apiBaseUrl.
 */
object BuildConfig {
    val API_BASE_URL: String
        get() = System.getProperty("sifi.apiBaseUrl") ?: "https://api.backend.example"
}
