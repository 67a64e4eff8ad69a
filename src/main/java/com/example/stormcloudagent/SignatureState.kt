package com.example.stormcloudagent

/**
 * SignatureTracker's running state for one key (a Wi-Fi network name or a Bluetooth address).
 */
class SignatureState(
    val key: String,
    val firstSeenAt: Long,
    var lastSeenAt: Long,
    var seenScans: Int,
    var consecutive: Int,
    var maxConsecutive: Int,
    val type: Mode,
    val oem: String = "unknown",
    val firstSeenScanIndex: Int,
    var lastSeenScanIndex: Int = firstSeenScanIndex,
    var lastRSSI: Int? = null,
    var firstLat: Double? = null,
    var firstLon: Double? = null,
    var lastLat: Double? = null,
    var lastLon: Double? = null,
    var traveledMeters: Double = 0.0
)
