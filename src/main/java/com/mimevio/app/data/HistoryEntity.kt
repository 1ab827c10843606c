/*
 * A single row of the history table. When id is left at 0, Room generates it on insert. The
 * nullable readings may be absent.
 */
package com.mimevio.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val recordedAt: Long,
    val lat: Double,
    val lon: Double,
    val accuracyM: Float?,
    val rat: String,
    val plmn: String,
    val rsrpDbm: Double?,
    val snrDb: Double?,
    val locationSource: String,
)
