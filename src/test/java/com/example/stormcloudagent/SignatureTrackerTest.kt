/*
 * Checks SignatureTracker.onScan, which lists a key only after it has appeared in consecutive
 * scans of the current mode and the fix has moved far enough. The key is the Wi-Fi SSID or the
 * uppercased BLE MAC. With the default thresholds, a key seen in three scans spanning about 890 m
 * is listed. The tests also cover a missed scan resetting the streak, duplicates within one scan,
 * separation by mode, and clamping of thresholds.
 */
package com.example.stormcloudagent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignatureTrackerTest {
    /**
     * Every snapshot shares one timestamp, so only latitude changes from scan to scan.
     */
    private val now = System.currentTimeMillis()

    // 0.004 degrees of latitude is about 445 m.
    private fun SignatureTracker.wifi(lat: Double, vararg ssids: String?) =
        onScan(ScanSnapshot(now, lat, 0.0, ssids.map { WifiHit(it, null, -60, now) }, emptyList()), Mode.WIFI)

    /**
     * Builds a BLE-only snapshot with each MAC at -70 dBm.
     */
    private fun SignatureTracker.bt(lat: Double, vararg macs: String) =
        onScan(ScanSnapshot(now, lat, 0.0, emptyList(), macs.map { BleHit(it, -70, now) }), Mode.BT)

    @Test
    fun aKeyNeedsConsecutiveScansAndDistance() {
        val t = SignatureTracker()
        t.wifi(0.0, "Car")
        assertTrue(t.wifi(0.004, "Car").isEmpty())
        // Third scan in a row, from latitude 0.0 to 0.008, which is about 890 m.
        val row = t.wifi(0.008, "Car").single()
        assertEquals(3, row.consecutive)
        assertEquals(890.0, row.traveledMeters, 2.0)

        // A missed scan breaks the streak.
        assertTrue(t.wifi(0.012).isEmpty())
        // The streak restarted at 1 after the empty scan, so nothing is listed yet.
        assertTrue(t.wifi(0.016, "Car").isEmpty())

        // Staying put never passes the distance threshold.
        val still = SignatureTracker()
        // The streak grows, but the distance stays at 0 m.
        repeat(5) { assertTrue(still.wifi(0.0, "Cafe").isEmpty()) }
    }

    @Test
    fun aKeyRepeatedWithinOneScanCountsOnce() {
        val t = SignatureTracker(minConsecutive = 2, minMeters = 0.0)
        // The duplicate counts once, so the streak is 1 here and reaches minConsecutive = 2 on the
        // next scan.
        assertTrue(t.wifi(0.0, "Shop", "Shop").isEmpty())
        assertEquals(2, t.wifi(0.0, "Shop", "Shop").single().consecutive)

        val b = SignatureTracker(minConsecutive = 2, minMeters = 0.0)
        assertTrue(b.bt(0.0, "aa:bb", "AA:BB").isEmpty())
        // "aa:bb" and "AA:BB" are one key, reported uppercased.
        assertEquals("AA:BB", b.bt(0.0, "aa:bb").single().key)
    }

    @Test
    fun onlyTheCurrentModeIsTracked() {
        val t = SignatureTracker(minConsecutive = 2, minMeters = 0.0)
        val both = ScanSnapshot(now, 0.0, 0.0, listOf(WifiHit("Car", null, -60, now)), listOf(BleHit("aa:bb", -70, now)))
        t.onScan(both, Mode.WIFI)
        assertEquals(listOf("Car" to Mode.WIFI), t.onScan(both, Mode.WIFI).map { it.key to it.type })
        // The Wi-Fi scans did not advance the BLE key, so its streak starts at 1 here and reaches
        // 2 on the next scan.
        assertTrue(t.onScan(both, Mode.BT).isEmpty())
        assertEquals(listOf("AA:BB" to Mode.BT), t.onScan(both, Mode.BT).map { it.key to it.type })
    }

    @Test
    fun thresholdsAreClamped() {
        val t = SignatureTracker(dropAfterMissedScans = 100)
        // Out-of-range values are raised to the floors stated below; with no distance required, a
        // single sighting at one point is listed.
        t.updateThresholds(0, -5.0, 1)
        // A streak of at least 1: a key missing from the scan is not listed.
        assertEquals(1, t.wifi(0.0, "Car").single().consecutive)
        repeat(3) { assertTrue(t.wifi(0.0).isEmpty()) }
        // A window of at least 5 scans: the key is still known after 3 missed scans.
        assertEquals(445.0, t.wifi(0.004, "Car").single().traveledMeters, 2.0)
    }
}
