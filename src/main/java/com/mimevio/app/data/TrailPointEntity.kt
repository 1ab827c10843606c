package com.mimevio.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "trail_history")
data class TrailPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: String,
    val lat: Double,
    val lon: Double,
    val rsrpDbm: Int?,
    val rsrqDb: Int?,
    val sinrDb: Double?,
    val rat: String,
    val plmn: String,
    @ColumnInfo(name = "recordedAt") val recordedAtMs: Long = System.currentTimeMillis(),
) {
    companion object {
        /**
         * Measured in days while recordedAtMs is in milliseconds, so 30 days must become
         * 2,592,000,000 ms before comparing.
         */
        const val RETAIN_DAYS = 30L
    }
}
