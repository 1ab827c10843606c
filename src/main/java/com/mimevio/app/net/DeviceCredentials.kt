/*
 * Keeps a device token in private shared preferences and gets one from the registration endpoint
 * when none is cached. ensureRegistered reads the cache, then reads it again under a mutex,
 * registers, and stores the token if it is not blank; forget removes the token so the next call
 * registers again.
 */
package com.mimevio.app.net

import android.content.Context
import com.mimevio.app.BuildConfig
import com.mimevio.app.util.InstallIds
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/** Device token persisted after registration, or empty when none has been obtained. */
object DeviceCredentials {

    private const val PREF = "sifi"
    private const val KEY_TOKEN = "device_token"

    private val mutex = Mutex()

    /**
     * Blank stored values count as missing, so they lead to registration.
     */
    fun cachedToken(context: Context): String? =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)
            ?.takeIf { it.isNotBlank() }

    /** Cached device token, or an empty string when none is stored. */
    fun currentKey(context: Context): String = cachedToken(context) ?: ""

    /** Drops the stored token (the server no longer takes it), so the next call registers again. */
    fun forget(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply()
    }

    suspend fun ensureRegistered(context: Context): String {
        cachedToken(context)?.let { return it }
        return mutex.withLock {
            // Rechecked under the lock so callers that waited reuse the token stored by the first
            // caller instead of registering again.
            cachedToken(context)?.let { return@withLock it }
            // runCatching turns any thrown failure into null, so callers get the fallback below
            // rather than an exception.
            val token = runCatching { register(context) }.getOrNull()
            if (!token.isNullOrBlank()) {
                context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_TOKEN, token)
                    .apply()
                return@withLock token
            }
            // On failure this returns whatever is cached, which is normally the empty string.
            currentKey(context)
        }
    }

    private suspend fun register(context: Context): String? {
        val http = OkHttpClient.Builder().build()
        val retrofit = buildRetrofit(BuildConfig.API_BASE_URL, http)
        val api = retrofit.create(SifiApi::class.java)
        val body = DeviceRegisterRequest(
            deviceInstallId = InstallIds.deviceInstallId(context),
            appVersion = "0.1.0",
        )
        val response = api.registerDevice(body)
        return if (response.isSuccessful) {
            response.body()?.deviceToken
        } else {
            null
        }
    }
}
