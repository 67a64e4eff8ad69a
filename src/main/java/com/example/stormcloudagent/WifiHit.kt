/*
 * One Wi-Fi reading; SignatureTracker reads only its ssid and rssi.
 */
package com.example.stormcloudagent

data class WifiHit(
    val ssid: String?,
    val mac: String?,
    val rssi: Int?,
    val timestamp: Long?,
    val lat: Double? = null,
    val lon: Double? = null
)
