/*
 * Holds one sighting of a MAC with optional RSSI, timestamp and coordinates.
 */
package com.example.stormcloudagent

data class BleHit(
    val mac: String,
    val rssi: Int?,
    val timestamp: Long?,
    val lat: Double? = null,
    val lon: Double? = null
)
