/*
 * Defines the Room database for the history, outbox and trail tables, and get hands out one shared
 * instance per process.
 */
package com.mimevio.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [HistoryEntity::class, OutboxEntity::class, TrailPointEntity::class],
    version = 4,
    exportSchema = false,
)
abstract class SifiDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao
    abstract fun outboxDao(): OutboxDao
    abstract fun trailPointDao(): TrailPointDao

    companion object {
        @Volatile private var instance: SifiDatabase? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two threads that
         * both saw null from building two databases. Using applicationContext avoids holding on to
         * a shorter-lived context.
         */
        fun get(context: Context): SifiDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    SifiDatabase::class.java,
                    "sifi.db",
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
