/*
 * A single Wi-Fi or Bluetooth sighting, owned by a collection whose deletion cascades to it.
 */
package com.example.stormcloudagent.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Each index leads with collectionId, matching the per-collection queries by time, mac or
 * deviceId.
 */
@Entity(
    tableName = "scans",
    foreignKeys = [
        ForeignKey(
            entity = CollectionEntity::class,
            parentColumns = ["id"],
            childColumns = ["collectionId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["collectionId"]),
        Index(value = ["collectionId", "timestamp"]),
        Index(value = ["collectionId", "mac"]),
        Index(value = ["collectionId", "deviceId"])
    ]
)
/**
 * type is "wifi" or "bt" as set by ScanStore; only wifi rows fill ssid and capabilities; synced
 * stays false until markSynced.
 */
data class ScanEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val collectionId: Long,
    val type: String,
    val ssid: String? = null,
    val mac: String? = null,
    val rssi: Int? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val deviceId: String? = null,
    val capabilities: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val synced: Boolean = false
)
