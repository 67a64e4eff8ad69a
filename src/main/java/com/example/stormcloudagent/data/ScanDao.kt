/*
 * Room queries that bulk-insert scans, read them per collection by time, count them, and flag rows
 * as synced.
 */
package com.example.stormcloudagent.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ScanDao {
    /**
     * IGNORE only skips id clashes; rows with id 0 get fresh ids, so duplicates by mac or time are
     * kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(items: List<ScanEntity>)
    @Query("SELECT * FROM scans WHERE collectionId = :collectionId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun forCollection(collectionId: Long, limit: Int = 5000): List<ScanEntity>
    @Query("SELECT COUNT(*) FROM scans WHERE collectionId = :collectionId")
    suspend fun countForCollection(collectionId: Long): Int
    @Query("SELECT * FROM scans WHERE collectionId = :collectionId AND lat IS NOT NULL AND lon IS NOT NULL ORDER BY timestamp ASC")
    suspend fun forCollectionWithLocation(collectionId: Long): List<ScanEntity>
    /**
     * Oldest unsynced rows come first; after markSynced flips those ids, the next call yields the
     * following batch.
     */
    @Query("SELECT * FROM scans WHERE collectionId = :collectionId AND synced = 0 ORDER BY timestamp ASC LIMIT :limit")
    suspend fun unsynced(collectionId: Long, limit: Int = 1000): List<ScanEntity>
    @Query("UPDATE scans SET synced = 1 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<Long>)
}
