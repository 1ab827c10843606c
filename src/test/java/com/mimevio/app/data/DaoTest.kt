/*
 * Checks the ordering and pruning queries of the history, trail and outbox DAOs on an in-memory
 * Room database that each test instance builds and closes afterwards. Rows are inserted out of
 * time order, so the assertions show that the queries sort their results rather than return
 * insertion order.
 */
package com.mimevio.app.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), SifiDatabase::class.java).build()

    @After fun close() = db.close()

    private fun history(at: Long) = HistoryEntity(recordedAt = at, lat = 0.0, lon = 0.0, accuracyM = null, rat = "LTE", plmn = "51503", rsrpDbm = null, snrDb = null, locationSource = "gps")
    private fun point(at: Long) = TrailPointEntity(sessionId = "s", lat = 0.0, lon = 0.0, rsrpDbm = null, rsrqDb = null, sinrDb = null, rat = "LTE", plmn = "51503", recordedAtMs = at)

    @Test
    fun recentRowsComeNewestFirstPendingAndTrailOldestFirstAndPruningKeepsTheCutoff() = runBlocking {
        listOf(10L, 30L, 20L).forEach { db.historyDao().insert(history(it)); db.trailPointDao().insert(point(it)) }
        listOf(3L, 1L, 2L).forEach { db.outboxDao().insert(OutboxEntity(kind = "MEASUREMENT", payload = "{}", createdAt = it)) }

        assertEquals(listOf(30L, 20L), db.historyDao().recent(2).map { it.recordedAt })
        assertEquals(listOf(1L, 2L), db.outboxDao().pending(2).map { it.createdAt })
        // With a limit, recentPoints returns the two oldest points in ascending time order.
        assertEquals(listOf(10L, 20L), db.trailPointDao().recentPoints(2).map { it.recordedAtMs })

        // A cutoff of 20 removes the row at 10 and keeps the row at exactly 20 in both tables.
        db.historyDao().pruneBefore(20L)
        db.trailPointDao().pruneOlderThan(20L)
        assertEquals(listOf(30L, 20L), db.historyDao().recent().map { it.recordedAt })
        assertEquals(listOf(20L, 30L), db.trailPointDao().recentPoints().map { it.recordedAtMs })
    }
}
