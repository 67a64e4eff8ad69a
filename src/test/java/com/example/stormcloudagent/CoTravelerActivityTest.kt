/*
 * Robolectric tests drive CoTravelerActivity by emitting ScanSnapshots on ScanBus and draining the
 * main looper. They then read what its RecyclerView lists, the scan counter, the alerted set, the
 * restored settings and the services it starts or stops. Each test destroys its activity at the
 * end, so that activity's collector no longer receives later snapshots.
 */
package com.example.stormcloudagent

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CoTravelerActivityTest {
    /**
     * Each snapshot moves only in latitude, with longitude fixed at 0.0. Wi-Fi hits get no MAC and
     * RSSI -60, Bluetooth hits get RSSI -70, and all share the current time. Emitting in
     * runBlocking and then idling the main looper lets the activity handle the snapshot before the
     * caller asserts.
     */
    private fun emit(lat: Double, wifi: List<String> = emptyList(), bt: List<String> = emptyList()) {
        val now = System.currentTimeMillis()
        runBlocking {
            ScanBus.emit(ScanSnapshot(now, lat, 0.0, wifi.map { WifiHit(it, null, -60, now) }, bt.map { BleHit(it, -70, now) }))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Destroys the activity and lets its scan collector leave ScanBus. */
    private fun ActivityController<CoTravelerActivity>.destroyAndIdle() {
        destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun CoTravelerActivity.listed(): List<String> {
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        // Robolectric runs no layout pass here on its own. Measuring and laying out the list in a
        // 1000 by 2000 box makes it bind child views that can be read.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.tvPrimary).text.toString() }
    }

    @Test
    fun aNetworkThatMovesWithThePhoneIsListedWithItsMakerAndAlertedOnce() {
        val controller = Robolectric.buildActivity(CoTravelerActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()

        // 0.004 degrees of latitude is about 445 m: three scans cover about 890 m.
        emit(0.0, listOf("SYNC 1234", "Cafe"))
        emit(0.004, listOf("SYNC 1234"))
        assertEquals(emptyList<String>(), activity.listed())
        emit(0.008, listOf("SYNC 1234"))
        // Each entry is the name, a bullet and a maker label that the activity derives for that
        // name.
        assertEquals(listOf("SYNC 1234  \u2022  Ford"), activity.listed())
        // A fourth scan still leaves one key in the alerted set, so a key is alerted once. Wi-Fi
        // keys take the form "WIFI:" plus the network name.
        emit(0.012, listOf("SYNC 1234"))

        assertEquals("Scans received: 4", activity.scanCount.text.toString())
        assertEquals(setOf("WIFI:SYNC 1234"), activity.alerted)
        controller.destroyAndIdle()
    }

    @Test
    fun appliedThresholdsAndModeSurviveARestart() {
        val first = Robolectric.buildActivity(CoTravelerActivity::class.java).setup()
        with(first.get()) {
            findViewById<EditText>(R.id.inputMinConsec).setText("2")
            findViewById<EditText>(R.id.inputMinMeters).setText("100")
            findViewById<EditText>(R.id.inputWindow).setText("10")
            findViewById<Button>(R.id.btnApply).performClick()
            findViewById<RadioButton>(R.id.rbBT).performClick()
        }
        first.destroyAndIdle()

        val controller = Robolectric.buildActivity(CoTravelerActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf("2", "100", "10"),
            listOf(R.id.inputMinConsec, R.id.inputMinMeters, R.id.inputWindow).map { activity.findViewById<EditText>(it).text.toString() }
        )
        assertTrue(activity.findViewById<RadioButton>(R.id.rbBT).isChecked)

        // Two Bluetooth scans about 445 m apart now list the device.
        emit(0.0, wifi = listOf("Car"), bt = listOf("aa:bb:cc:dd:ee:ff"))
        emit(0.004, wifi = listOf("Car"), bt = listOf("aa:bb:cc:dd:ee:ff"))
        assertEquals(listOf("AA:BB:CC:DD:EE:FF  \u2022  unknown"), activity.listed())
        controller.destroyAndIdle()
    }

    @Test
    fun startAsksForPermissionsBeforeStartingTheServiceAndStopStopsIt() {
        val controller = Robolectric.buildActivity(CoTravelerActivity::class.java).setup()
        val activity = controller.get()
        // Without granted permissions, Start only asks for them and starts no service.
        activity.findViewById<Button>(R.id.btnStartScan).performClick()
        assertNull(shadowOf(activity).nextStartedService)

        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in asked.requestedPermissions)
        // Answers the exact request with PERMISSION_GRANTED for each permission, which lets the
        // activity start ScanService.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(ScanService::class.java.name, shadowOf(activity).nextStartedService.component?.className)

        // Stop must stop ScanService and set the status text to "Scanning: OFF".
        activity.findViewById<Button>(R.id.btnStopScan).performClick()
        assertEquals(ScanService::class.java.name, shadowOf(activity).nextStoppedService.component?.className)
        assertEquals("Scanning: OFF", activity.status.text.toString())
        controller.destroyAndIdle()
    }
}
