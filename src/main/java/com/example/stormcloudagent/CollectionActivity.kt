/*
 * Collects Wi-Fi and Bluetooth LE sightings in a repeating loop and saves them to a named local
 * collection, tagging each sighting with the phone's current location and the signed-in user's id.
 * onCreate sends absent or anonymous users to LoginActivity; otherwise it shows CollectionContent,
 * handing it this activity and three Compose state holders. startCollectionScan runs the loop on
 * an IO scope tied to the activity. Each pass reports progress back through the onStatus and
 * onCountChanged callbacks on the main thread. Cancelling scanJob or the scope ends the loop at
 * its next suspension point.
 */
package com.example.stormcloudagent

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.annotation.RequiresPermission
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import com.example.stormcloudagent.data.AppDb
import com.example.stormcloudagent.data.BtRow
import com.example.stormcloudagent.data.ScanStore
import com.example.stormcloudagent.data.WifiRow
import com.example.stormcloudagent.ui.theme.StormCloudAgentTheme
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.auth.FirebaseAuth
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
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
import kotlinx.coroutines.withContext

class CollectionActivity : ComponentActivity() {

    private val auth = FirebaseAuth.getInstance()
    private lateinit var wifiManager: WifiManager
    /**
     * This is null on a device without Bluetooth; every BLE call goes through safe calls, so a
     * pass then just yields no Bluetooth rows.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Holds the job from the most recent startCollectionScan call so a caller can cancel it; each
     * call replaces the reference.
     */
    var scanJob: Job? = null
    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the scope, and IO suits
     * the database writes and long waits.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Lazy because the client needs a context; it is built on the first location request.
     */
    private val fusedLocation by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // An anonymous session counts as not signed in; the early return keeps wifiManager and the
        // UI from being set up for a screen that is finishing.
        if (auth.currentUser == null || auth.currentUser?.isAnonymous == true) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // The application context is used so the service is not bound to this activity.
        wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager

        setContent {
            val collectionName = remember { mutableStateOf("") }
            val scanStatus = remember { mutableStateOf("Not Scanning") }
            val scannedCount = remember { mutableStateOf(0) }

            StormCloudAgentTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    CollectionContent(
                        collectionNameState = collectionName,
                        activity = this,
                        scanStatus = scanStatus,
                        scannedCount = scannedCount
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the scan loop with the screen, so it no longer runs on and holds the activity.
        ioScope.cancel()
    }

    fun startCollectionScan(
        collectionName: String,
        onCountChanged: (Int) -> Unit,
        onStatus: (String) -> Unit
    ) {
        // With no user, no job starts and scanJob keeps its previous value.
        val user = auth.currentUser ?: return
        val uid = user.uid

        // The suppression covers the location call, which runs only after hasFineLocation passes
        // in the same pass.
        @SuppressLint("MissingPermission")
        val job = ioScope.launch {
            // Creates or gets the local collection id
            val collectionId = ScanStore.ensureCollection(this@CollectionActivity, collectionName)

            while (isActive) {
                // A missing permission retries every 1.5 s instead of ending the loop, so granting
                // it later resumes scanning.
                if (!hasFineLocation()) {
                    Log.e("StormCloud", "Location permission not granted")
                    withContext(Dispatchers.Main) { onStatus("Location permission required") }
                    delay(1500)
                    continue
                }

                withContext(Dispatchers.Main) { onStatus("Getting GPS…") }
                // When no fix comes back, lat and lon are null for every row of this pass.
                val location = getCurrentLocation()
                val lat = location?.latitude
                val lon = location?.longitude

                withContext(Dispatchers.Main) { onStatus("Scanning Wi-Fi…") }
                // The return value is ignored, and Android may throttle scans, so the results read
                // 3 s later can be from an earlier scan.
                wifiManager.startScan()
                delay(3000)
                val wifiResults = wifiManager.scanResults

                // One timestamp is shared by the Wi-Fi and Bluetooth rows, even though the
                // Bluetooth scan finishes about 3 s later.
                val tsNow = System.currentTimeMillis()
                // Null BSSID or SSID values are stored as empty strings.
                val wifiRows = wifiResults.map { r ->
                    WifiRow(
                        mac = r.BSSID ?: "",
                        ssid = r.SSID ?: "",
                        rssi = r.level,
                        timestamp = tsNow,
                        capabilities = r.capabilities,
                        lat = lat,
                        lon = lon,
                        deviceId = uid
                    )
                }

                withContext(Dispatchers.Main) { onStatus("Scanning Bluetooth…") }
                // A set, so a device advertising many times in the window gives one row; signal
                // strength is not kept, hence rssi = null.
                val bluetoothDevices = mutableSetOf<String>()
                // Collects the MAC addresses of advertising BLE devices
                val callback = object : ScanCallback() {
                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        result.device?.address?.let { bluetoothDevices.add(it) }
                    }
                }

                bluetoothAdapter?.bluetoothLeScanner?.startScan(callback)
                // The finally block stops the scan even if the job is cancelled during the wait,
                // so the radio scan is not left running.
                try {
                    delay(3000)
                } finally {
                    bluetoothAdapter?.bluetoothLeScanner?.stopScan(callback)
                }

                val btRows = bluetoothDevices.map { mac ->
                    BtRow(
                        mac = mac,
                        rssi = null,
                        timestamp = tsNow,
                        lat = lat,
                        lon = lon,
                        deviceId = uid
                    )
                }

                withContext(Dispatchers.Main) { onStatus("Saving locally…") }
                ScanStore.insertWifi(this@CollectionActivity, collectionId, wifiRows)
                ScanStore.insertBt(this@CollectionActivity, collectionId, btRows)

                // Update UI counter from DB
                val countNow = AppDb.get(this@CollectionActivity)
                    .scans()
                    .countForCollection(collectionId)

                // The count shown is whatever the database reports for this collection after both
                // inserts, not the size of this pass.
                withContext(Dispatchers.Main) { onCountChanged(countNow) }
                withContext(Dispatchers.Main) { onStatus("Waiting…") }

                // One pass takes about 11 s plus GPS time: 3 s Wi-Fi, 3 s BLE and a 5 s pause.
                delay(5000)
            }

            withContext(Dispatchers.Main) { onStatus("Stopped") }
        }

        scanJob = job
    }

    /**
     * This is checked on every pass because the user can revoke the permission while the loop
     * runs.
     */
    private fun hasFineLocation(): Boolean =
        ActivityCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Resumes exactly once, with the fix or null, since a successful request can still return no
     * location; the null token means the request itself is never cancelled.
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
    private suspend fun getCurrentLocation(): Location? = suspendCoroutine { cont ->
        fusedLocation.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { loc -> cont.resume(loc) }
            // A failed request gives no fix, like a missing one.
            .addOnFailureListener { cont.resume(null) }
    }

    /**
     * Formats the current moment in UTC as yyyy-MM-ddTHH:mm:ssZ with no milliseconds; Locale.US
     * keeps the digits ASCII.
     */
    private fun getUtcTimestamp(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }
}
