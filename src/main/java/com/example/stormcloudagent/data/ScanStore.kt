/*
 * Turns Wi-Fi and Bluetooth rows into scan rows under a named collection. ensureCollection
 * resolves or creates the collection id first; the insert functions then tag each row with that id
 * and a type and write the whole batch in one call.
 */
package com.example.stormcloudagent.data

import android.content.Context

object ScanStore {
    suspend fun ensureCollection(context: Context, name: String): Long {
        val db = AppDb.get(context)
        // Returns the existing id for a known name, otherwise inserts and returns the generated
        // id.
        val existing = db.collections().byName(name)
        if (existing != null) return existing.id
        return db.collections().insert(CollectionEntity(name = name))
    }

    suspend fun insertWifi(context: Context, collectionId: Long, rows: List<WifiRow>) {
        // Skips the database entirely for an empty batch.
        if (rows.isEmpty()) return
        val entities = rows.map {
            ScanEntity(
                collectionId = collectionId,
                type = "wifi",
                ssid = it.ssid,
                mac = it.mac,
                rssi = it.rssi,
                timestamp = it.timestamp,
                deviceId = it.deviceId,
                capabilities = it.capabilities,
                lat = it.lat,
                lon = it.lon
            )
        }
        AppDb.get(context).scans().insertAll(entities)
    }

    suspend fun insertBt(context: Context, collectionId: Long, rows: List<BtRow>) {
        // Bluetooth rows leave ssid and capabilities null.
        if (rows.isEmpty()) return
        val entities = rows.map {
            ScanEntity(
                collectionId = collectionId,
                type = "bt",
                mac = it.mac,
                rssi = it.rssi,
                timestamp = it.timestamp,
                deviceId = it.deviceId,
                lat = it.lat,
                lon = it.lon
            )
        }
        AppDb.get(context).scans().insertAll(entities)
    }
}
