/*
 * Runs ScanService against faked radios and a GPS fix and collects what it publishes on
 * ScanBus.scans. The first snapshot's Wi-Fi and BLE hits must carry the fix and the snapshot's own
 * timestamp. The test then destroys the service while a BLE scan is running and expects that scan
 * to be stopped.
 */
package com.example.stormcloudagent

import android.bluetooth.BluetoothAdapter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanServiceTest {
    @Test
    fun emitsWhatTheRadiosHeardWithTheFixUntilStopped() {
        givenRadiosAndFix(48.1, 11.6)
        val received = CopyOnWriteArrayList<ScanSnapshot>()
        // Unconfined runs the collector on whichever thread emits, so the list may be written off
        // the test thread; CopyOnWriteArrayList lets the test read it meanwhile.
        val listener = CoroutineScope(Dispatchers.Unconfined)
        // The collector subscribes before the service starts.
        listener.launch { ScanBus.scans.collect { received += it } }

        // startCommand(0, 1) passes flags 0 and start id 1; the service must then be in the
        // foreground with a notification.
        val controller = Robolectric.buildService(ScanService::class.java).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)

        waitFor { received.isNotEmpty() }
        val s = received.first()
        assertEquals(48.1, s.lat!!, 0.0)
        assertEquals(listOf(WifiHit("Home", "aa:bb:cc:dd:ee:01", -48, s.timestamp, 48.1, 11.6)), s.wifi)
        assertEquals(listOf(BleHit("11:22:33:44:55:66", -70, s.timestamp, 48.1, 11.6)), s.bluetooth)

        // Stopped during the next pass's BLE scan: the loop ends and stops that scan.
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // A registered callback means a BLE scan is in progress, so the destroy below lands during
        // a scan.
        waitFor { scanner.scanCallbacks.isNotEmpty() }
        controller.destroy()
        // The callback list empties once the service stops that scan.
        waitFor { scanner.scanCallbacks.isEmpty() }
        listener.cancel()
    }
}
