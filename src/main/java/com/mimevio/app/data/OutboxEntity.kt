/*
 * A single queued outbox row holding a kind tag and a JSON string, ordered by its createdAt time,
 * which is set when the object is constructed.
 */
package com.mimevio.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    /** Serialized JSON payload. */
    val payload: String,
    val createdAt: Long = System.currentTimeMillis(),
)
