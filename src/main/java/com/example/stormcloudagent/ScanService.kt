/*
 * onStartCommand puts the service in the foreground with a location-type notification and launches
 * scanLoop once on an IO scope. Each pass gets a location fix, then waits 3 s for Wi-Fi results,
 * then runs a Bluetooth LE scan for 3 s. It publishes everything on ScanBus under one timestamp.
 * onDestroy cancels the scope, which ends the loop, and the finally block stops an LE scan that is
 * still running.
 */
package com.example.stormcloudagent

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.net.wifi.WifiManager
import android.os.IBinder
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that scans Wi-Fi, Bluetooth LE and location in a loop and emits one
 * ScanSnapshot per pass on ScanBus, until it is stopped.
 */
class ScanService : Service() {

    /**
     * SupervisorJob keeps one failing child from cancelling the scope. Dispatchers.IO keeps the
     * waits and radio calls off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var loop: Job? = null

    /**
     * Created on first use, when the service already has its context.
     */
    private val fusedLocation by lazy { LocationServices.getFusedLocationProviderClient(this) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, before the loop check, so repeated starts still post the
        // notification with the location service type.
        startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // A second start while the loop runs keeps the one loop.
        if (loop == null) loop = scope.launch { scanLoop() }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent; nothing here reads the intent.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Creating a channel again with the same CHANNEL_ID does not add a second one. IMPORTANCE_LOW
     * shows the notification without sound.
     */
    private fun notification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Background scanning", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Scanning for co-travelers")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }

    // Each pass checks the fine-location permission before any location or scan call.
    @SuppressLint("MissingPermission")
    private suspend fun CoroutineScope.scanLoop() {
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

        // isActive belongs to the scope that runs the loop, so cancelling it stops the loop at the
        // next check. The delays also end early on cancellation.
        while (isActive) {
            // A missing permission makes the pass wait; granting it later resumes scanning.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                delay(1500)
                continue
            }

            // A null fix leaves lat and lon null for every Wi-Fi and Bluetooth hit of this pass.
            val location = getCurrentLocation()
            val lat = location?.latitude
            val lon = location?.longitude

            // The result of startScan is not checked. After the 3 s wait, scanResults holds
            // whatever results the system has, which can include earlier ones.
            wifiManager.startScan()
            delay(3000)
            // Taken after the Wi-Fi wait and shared by all hits of the pass, including the
            // Bluetooth ones heard during the next 3 s.
            val tsNow = System.currentTimeMillis()
            val wifi = wifiManager.scanResults.map { r ->
                WifiHit(ssid = r.SSID, mac = r.BSSID, rssi = r.level, timestamp = tsNow, lat = lat, lon = lon)
            }

            // The latest RSSI for each advertising address.
            val bleDevices = mutableMapOf<String, Int>()
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // Repeated results for one address overwrite each other. For example, -80 then
                    // -72 leaves -72.
                    result.device?.address?.let { bleDevices[it] = result.rssi }
                }
            }
            bluetoothAdapter?.bluetoothLeScanner?.startScan(callback)
            // The finally block stops the LE scan even when cancellation interrupts the delay, so
            // no callback stays registered after the loop ends.
            try {
                delay(3000)
            } finally {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(callback)
            }
            val ble = bleDevices.map { (mac, rssi) -> BleHit(mac, rssi, tsNow, lat, lon) }

            // One pass takes at least 6 s, from the two 3 s waits, plus the time of the location
            // request.
            ScanBus.emit(ScanSnapshot(tsNow, lat, lon, wifi, ble))
        }
    }

    /**
     * Turns the location Task into a suspend call. The coroutine resumes with the fix, or with
     * null when the request succeeds without a location.
     */
    private suspend fun getCurrentLocation(): Location? = suspendCoroutine { cont ->
        @SuppressLint("MissingPermission")
        fusedLocation.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { loc -> cont.resume(loc) }
            // A failed request gives no fix, like a missing one.
            .addOnFailureListener { cont.resume(null) }
    }

    private companion object {
        const val CHANNEL_ID = "scan_service"
        const val NOTIFICATION_ID = 1
    }
}
