/*
 * Supplies WorkManager with a configuration built from Builder defaults alone, and builds a new
 * one each time the getter is read.
 */
package com.mimevio.app

import android.app.Application
import androidx.work.Configuration

/**
 * The application. It hands WorkManager its configuration, so WorkManager initialises on first
 * use even where no library manifest (and so no startup provider) is merged.
 */
class SifiApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
