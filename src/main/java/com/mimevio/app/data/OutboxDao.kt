/*
 * Room access for the outbox table, which is a queue of serialized payloads that are read back in
 * batches, oldest first.
 */
package com.mimevio.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    @Insert
    suspend fun insert(row: OutboxEntity): Long

    @Query("SELECT * FROM outbox ORDER BY createdAt ASC LIMIT :limit")
    suspend fun pending(limit: Int = 50): List<OutboxEntity>

    @Query("DELETE FROM outbox WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT COUNT(*) FROM outbox")
    suspend fun count(): Long

    /**
     * Runs the same query as count(), but as a Flow that Room re-emits whenever the outbox table
     * changes.
     */
    @Query("SELECT COUNT(*) FROM outbox")
    fun countFlow(): Flow<Long>
}
