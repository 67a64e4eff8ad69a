/*
 * Helpers shared by the Robolectric tests: polling the main looper until a condition holds,
 * emptying the app's database, and granting permissions and faking Wi-Fi, BLE and a GPS fix so
 * that ScanService has something to report.
 */
package com.example.stormcloudagent

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Looper
import com.example.stormcloudagent.data.AppDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult

/** Runs the main looper until [done] holds, for work that background coroutines hand to it. */
fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Throws IllegalStateException("timed out") once timeoutMs has passed (20 s by default),
        // so a missing result fails the test.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets background threads move on between passes over the looper.
        Thread.sleep(20)
    }
}

/** The app's database, emptied. */
fun emptyDb(): AppDb =
    AppDb.get(RuntimeEnvironment.getApplication()).also { runBlocking(Dispatchers.IO) { it.clearAllTables() } }

/** Grants the scan permissions; the radios hear one Wi-Fi network and one BLE device, with a GPS fix. */
fun givenRadiosAndFix(lat: Double, lon: Double) {
    val app = RuntimeEnvironment.getApplication()
    // Grants fine and coarse location plus Bluetooth scan and connect.
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
    )
    shadowOf(app.getSystemService(WifiManager::class.java))
        .setScanResults(listOf(ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:01", "[WPA2]", -48, 2412)))
    val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon }
    shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    val adapter = BluetoothAdapter.getDefaultAdapter()
    // The adapter is switched on so BLE scans can run.
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
    @Suppress("DEPRECATION")
    val ble = ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"), null, -70, 0)
    // The scanner's shadow keeps this result to report to scans that are started.
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ble)
}
