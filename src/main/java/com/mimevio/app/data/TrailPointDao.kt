/*
 * Room access for the trail_history table: it appends points, reads up to limit points in
 * ascending recordedAt order, and deletes points strictly older than a cutoff.
 */
package com.mimevio.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface TrailPointDao {
    @Insert
    suspend fun insert(point: TrailPointEntity)

    @Query("SELECT * FROM trail_history ORDER BY recordedAt ASC LIMIT :limit")
    suspend fun recentPoints(limit: Int = 2000): List<TrailPointEntity>

    @Query("DELETE FROM trail_history WHERE recordedAt < :cutoffMs")
    suspend fun pruneOlderThan(cutoffMs: Long)
}
