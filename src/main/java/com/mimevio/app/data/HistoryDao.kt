/*
 * Room access for the history table: it appends rows, reads rows newest first and deletes old
 * rows.
 */
package com.mimevio.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface HistoryDao {
    @Insert
    suspend fun insert(entry: HistoryEntity)

    @Query("SELECT * FROM history ORDER BY recordedAt DESC LIMIT :limit")
    suspend fun recent(limit: Int = 500): List<HistoryEntity>

    /**
     * The comparison is strict: with cutoffMs 1000, a row at 999 is deleted and a row at 1000 is
     * kept.
     */
    @Query("DELETE FROM history WHERE recordedAt < :cutoffMs")
    suspend fun pruneBefore(cutoffMs: Long)
}
