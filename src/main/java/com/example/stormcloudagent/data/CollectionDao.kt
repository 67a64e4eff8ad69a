/*
 * Room queries over named collections, which group scans.
 */
package com.example.stormcloudagent.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CollectionDao {
    /**
     * ABORT makes inserting an existing name throw, since name carries a unique index; returns the
     * new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(c: CollectionEntity): Long
    @Query("SELECT * FROM collections ORDER BY createdAt DESC")
    suspend fun list(): List<CollectionEntity>
    @Query("SELECT * FROM collections WHERE name = :name LIMIT 1")
    suspend fun byName(name: String): CollectionEntity?
    @Query("DELETE FROM collections WHERE id = :id")
    suspend fun delete(id: Long)
}
