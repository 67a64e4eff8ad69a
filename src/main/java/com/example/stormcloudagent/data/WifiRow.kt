/*
 * Immutable value holder for one Wi-Fi reading; only timestamp is non-nullable, so other fields
 * may be absent.
 */
package com.example.stormcloudagent.data

data class WifiRow(
    val ssid:       String?,
    val mac:        String?,
    val rssi:       Int?,
    val timestamp:  Long,
    val capabilities: String?,
    val lat:        Double?,
    val lon:        Double?,
    val deviceId:   String?
)
