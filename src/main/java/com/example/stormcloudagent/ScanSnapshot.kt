package com.example.stormcloudagent

/**
 * One scan pass: its time (epoch milliseconds), the location fix if there was one, and what was
 * heard over Wi-Fi and Bluetooth.
 */
data class ScanSnapshot(
    val timestamp: Long,
    val lat: Double?,
    val lon: Double?,
    val wifi: List<WifiHit>,
    val bluetooth: List<BleHit>
)
