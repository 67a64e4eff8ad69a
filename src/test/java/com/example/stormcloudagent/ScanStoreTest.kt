/*
 * Exercises ScanStore and the AppDb DAOs on a database that is emptied for each test. It covers
 * reusing a collection by name, reading unsynced rows from both tables oldest first, with a limit
 * and after markSynced, filtering rows without a location, and removing a collection's rows along
 * with it.
 */
package com.example.stormcloudagent

import com.example.stormcloudagent.data.BtRow
import com.example.stormcloudagent.data.ScanStore
import com.example.stormcloudagent.data.WifiRow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScanStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so the tables are cleared before every test.
     */
    private val db = emptyDb()

    /**
     * Adds Wi-Fi rows at times 3000 and 1000 and a Bluetooth row at 2000; row "aa:02" has no
     * latitude or longitude.
     */
    private suspend fun collectionWithRows(name: String): Long {
        val id = ScanStore.ensureCollection(ctx, name)
        ScanStore.insertWifi(ctx, id, listOf(
            WifiRow("A", "aa:01", -40, 3_000, "[ESS]", 1.0, 2.0, "u"),
            WifiRow("B", "aa:02", -50, 1_000, "[ESS]", null, null, "u")
        ))
        ScanStore.insertBt(ctx, id, listOf(BtRow("bb:01", null, 2_000, 1.5, 2.5, "u")))
        return id
    }

    @Test
    fun aKnownNameGivesTheSameCollection() = runBlocking {
        val id = ScanStore.ensureCollection(ctx, "Trip")
        assertEquals(id, ScanStore.ensureCollection(ctx, "Trip"))
        assertNotEquals(id, ScanStore.ensureCollection(ctx, "Other"))
    }

    @Test
    fun rowsAreReadOldestFirstAndSyncedOnce() = runBlocking {
        val id = collectionWithRows("Trip")
        val scans = db.scans()
        // Wi-Fi and Bluetooth rows are merged by time: aa:02 at 1000, bb:01 at 2000, aa:01 at
        // 3000.
        assertEquals(listOf("aa:02", "bb:01", "aa:01"), scans.unsynced(id).map { it.mac })
        // aa:02 has a null location, so it is left out.
        assertEquals(listOf("bb:01", "aa:01"), scans.forCollectionWithLocation(id).map { it.mac })

        // A limit of 2 takes the two oldest rows, aa:02 and bb:01; once they are marked, only
        // aa:01 is unsynced.
        scans.markSynced(scans.unsynced(id, limit = 2).map { it.id })
        assertEquals(listOf("aa:01"), scans.unsynced(id).map { it.mac })
    }

    @Test
    fun deletingACollectionDeletesItsRows() = runBlocking {
        val gone = collectionWithRows("Gone")
        val kept = collectionWithRows("Kept")
        db.collections().delete(gone)

        assertEquals(listOf("Kept"), db.collections().list().map { it.name })
        assertEquals(0, db.scans().countForCollection(gone))
        // 3 is the two Wi-Fi rows plus one Bluetooth row, untouched by the other deletion.
        assertEquals(3, db.scans().countForCollection(kept))
    }
}
