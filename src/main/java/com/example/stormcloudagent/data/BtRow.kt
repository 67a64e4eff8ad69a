/*
 * Bluetooth sighting passed to ScanStore.insertBt; every field except timestamp may be null.
 */
package com.example.stormcloudagent.data

data class BtRow(
    val mac: String?,
    val rssi: Int?,
    val timestamp: Long,
    val lat: Double?,
    val lon: Double?,
    val deviceId: String?
)
