/*
 * Gives one stable id per install: the first call stores a random UUID, and later calls read it
 * back.
 */
package com.mimevio.app.util

import android.content.Context
import java.util.UUID

/** Random id for this install, made on first use and kept in the app's preferences. */
object InstallIds {
    private const val PREF = "sifi"
    private const val KEY_INSTALL_ID = "device_install_id"

    /**
     * Synchronized so two first callers cannot store two different ids.
     */
    @Synchronized
    fun deviceInstallId(context: Context): String {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        prefs.getString(KEY_INSTALL_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        // apply writes to disk in the background, but the in-memory preferences hold the id at
        // once, so the next call reads it.
        prefs.edit().putString(KEY_INSTALL_ID, id).apply()
        return id
    }
}
