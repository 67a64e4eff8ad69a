/*
 * Pairs a ScanSnapshot with a JSON body string as one value.
 */
package com.example.stormcloudagent

data class BuiltScan(
    val snapshot: ScanSnapshot,
    val jsonBody: String
)
