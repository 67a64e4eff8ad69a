/*
 * Turns successive Wi-Fi or Bluetooth scans into a ranked list of signatures that keep reappearing
 * while the device moves. Each onScan call advances a scan counter and updates one SignatureState
 * per key seen. It then resets the streak of keys not seen, evicts stale keys, and returns those
 * whose streak and travelled distance meet the thresholds. State persists in the states map
 * between calls, so scans must arrive in time order.
 */
package com.example.stormcloudagent

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Thresholds stay mutable so updateThresholds can change them; dropAfterMissedScans and
 * dropAfterIdleMs are fixed after construction.
 */
class SignatureTracker(
    private var minConsecutive: Int = 3,
    private var minMeters: Double = 800.0,
    private var windowScans: Int = 20,
    private var dropAfterMissedScans: Int = 3,
    private var dropAfterIdleMs: Long = 5 * 60_000L
) {

    /**
     * Counts onScan calls; each state stores the index of its last sighting, which drives
     * eviction.
     */
    private var scanIndex = 0
    private val states = LinkedHashMap<String, SignatureState>()

    /**
     * Clamps inputs: a window of 3 becomes 5, a negative distance becomes 0, a streak minimum of 0
     * becomes 1.
     */
    fun updateThresholds(minConsec: Int, minDist: Double, window: Int) {
        minConsecutive = max(1, minConsec)
        minMeters = max(0.0, minDist)
        windowScans = max(5, window)
    }

    fun onScan(scan: ScanSnapshot, mode: Mode): List<CoTravelerRow> {
        scanIndex++

        val presentKeys = HashSet<String>()

        if (mode == Mode.WIFI) {
            for (w in scan.wifi) {
                // Null and blank SSIDs all merge into one shared key.
                val key = (w.ssid ?: "").ifBlank { "(empty)" }
                // A key repeated within one scan (several access points with one name) counts
                // once, so the streak grows by one per scan.
                if (!presentKeys.add(key)) continue

                // Counters start at zero and are incremented just below, so a new key leaves this
                // scan with a streak of 1.
                val st = states.getOrPut(key) {
                    SignatureState(
                        key = key,
                        firstSeenAt = scan.timestamp,
                        lastSeenAt = scan.timestamp,
                        seenScans = 0,
                        consecutive = 0,
                        maxConsecutive = 0,
                        type = Mode.WIFI,
                        oem = OemRules.inferFromSsid(key),
                        firstSeenScanIndex = scanIndex
                    )
                }

                st.seenScans++
                st.consecutive++
                st.maxConsecutive = max(st.maxConsecutive, st.consecutive)

                st.lastSeenAt = scan.timestamp
                st.lastRSSI = w.rssi

                // Distance accrues only from scans that carry a location; the first located
                // sighting just sets the anchor point.
                if (scan.lat != null && scan.lon != null) {
                    if (st.firstLat == null) {
                        st.firstLat = scan.lat
                        st.firstLon = scan.lon
                        st.lastLat = scan.lat
                        st.lastLon = scan.lon
                    } else {
                        // Adds each hop from the previous located sighting, so seen at A, then B
                        // 500 m away, then back at A totals 1000 m, not 0.
                        st.traveledMeters += haversineMeters(
                            st.lastLat!!, st.lastLon!!,
                            scan.lat, scan.lon
                        )
                        st.lastLat = scan.lat
                        st.lastLon = scan.lon
                    }
                }

                st.lastSeenScanIndex = scanIndex
            }

        } else {
            for (b in scan.bluetooth) {
                // Uppercasing makes one address written in different letter cases map to one key.
                val key = b.mac.uppercase()
                if (!presentKeys.add(key)) continue

                val st = states.getOrPut(key) {
                    // No oem is passed for Bluetooth, so it keeps the SignatureState default.
                    SignatureState(
                        key = key,
                        firstSeenAt = scan.timestamp,
                        lastSeenAt = scan.timestamp,
                        seenScans = 0,
                        consecutive = 0,
                        maxConsecutive = 0,
                        type = Mode.BT,
                        firstSeenScanIndex = scanIndex
                    )
                }

                st.seenScans++
                st.consecutive++
                st.maxConsecutive = max(st.maxConsecutive, st.consecutive)

                st.lastSeenAt = scan.timestamp
                st.lastRSSI = b.rssi

                if (scan.lat != null && scan.lon != null) {
                    if (st.firstLat == null) {
                        st.firstLat = scan.lat
                        st.firstLon = scan.lon
                        st.lastLat = scan.lat
                        st.lastLon = scan.lon
                    } else {
                        st.traveledMeters += haversineMeters(
                            st.lastLat!!, st.lastLon!!,
                            scan.lat, scan.lon
                        )
                        st.lastLat = scan.lat
                        st.lastLon = scan.lon
                    }
                }

                st.lastSeenScanIndex = scanIndex
            }
        }

        // Break streak when not seen this scan
        for (st in states.values) {
            // This also zeroes every key of the other mode, since one scan fills presentKeys for
            // only one mode.
            if (!presentKeys.contains(st.key)) {
                st.consecutive = 0
            }
        }

        // Garbage collect
        val iterator = states.values.iterator()
        while (iterator.hasNext()) {
            val st = iterator.next()

            // With the default of 3: last seen at scan 7, now scan 10, missed is 3, so the state
            // is removed.
            val missedScans = scanIndex - st.lastSeenScanIndex
            // Compares the wall clock with scan timestamps, so those must be epoch milliseconds.
            val idleLongEnough = (System.currentTimeMillis() - st.lastSeenAt) >= dropAfterIdleMs
            val windowMiss = st.lastSeenScanIndex < (scanIndex - windowScans)

            if (missedScans >= dropAfterMissedScans || idleLongEnough || windowMiss) {
                iterator.remove()
            }
        }

        // Rows need the current streak, not maxConsecutive, to reach the minimum; equal streaks
        // rank by greater distance.
        return states.values
            .asSequence()
            .filter { it.consecutive >= minConsecutive && it.traveledMeters >= minMeters }
            .map {
                CoTravelerRow(
                    key = it.key,
                    type = it.type,
                    consecutive = it.consecutive,
                    elapsedMs = it.lastSeenAt - it.firstSeenAt,
                    traveledMeters = it.traveledMeters,
                    oem = it.oem,
                    lastRSSI = it.lastRSSI,
                    lastSeenAt = it.lastSeenAt
                )
            }
            .sortedWith(
                compareByDescending<CoTravelerRow> { it.consecutive }
                    .thenByDescending { it.traveledMeters }
            )
            .toList()
    }

    private fun haversineMeters(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Double {
        // Mean Earth radius in meters; 0.01 degree of latitude gives about 1112 m.
        val R = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)

        val a = sin(dLat / 2).pow(2.0) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2).pow(2.0)

        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }
}
