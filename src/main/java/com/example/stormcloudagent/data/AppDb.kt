/*
 * Room database for the collections and scans tables, built lazily as one shared instance per
 * process.
 */
package com.example.stormcloudagent.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [CollectionEntity::class, ScanEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDb : RoomDatabase() {
    abstract fun collections(): CollectionDao
    abstract fun scans(): ScanDao

    companion object {
        @Volatile private var INSTANCE: AppDb? = null
        fun get(ctx: Context): AppDb = INSTANCE ?: synchronized(this) {
            // Rechecked under the lock so racing callers build one database; a version bump
            // without migrations wipes and recreates all tables.
            INSTANCE ?: Room.databaseBuilder(ctx.applicationContext, AppDb::class.java, "stormcloud.db")
                .fallbackToDestructiveMigration()
                .build().also { INSTANCE = it }
        }
    }
}
