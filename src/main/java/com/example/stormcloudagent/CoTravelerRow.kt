/*
 * Holds one key's figures: consecutive count, elapsed time, distance traveled, OEM and last RSSI.
 */
package com.example.stormcloudagent

data class CoTravelerRow(
    val key: String,
    val type: Mode,
    val consecutive: Int,
    val elapsedMs: Long,
    val traveledMeters: Double,
    val oem: String,
    val lastRSSI: Int?,
    val lastSeenAt: Long
)
