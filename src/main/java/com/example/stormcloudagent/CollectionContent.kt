/*
 * Shows the collection screen using state that the activity owns. The name field writes
 * collectionNameState. Start hands the trimmed name to activity.startCollectionScan, whose two
 * callbacks write scannedCount and scanStatus, so the Status and Saved rows lines recompose. Start
 * and Stop both cancel activity.scanJob first, so a running scan ends before this screen starts
 * another. Local collections opens a separate activity.
 */
package com.example.stormcloudagent

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The collection scanner: a collection name, Start / Stop, the status and the number of rows saved
 * in the collection, and the way to the local collections.
 */
@Composable
fun CollectionContent(
    collectionNameState: MutableState<String>,
    activity: CollectionActivity,
    scanStatus: MutableState<String>,
    scannedCount: MutableState<Int>
) {
    Column(
        Modifier.safeDrawingPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Collect scans", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = collectionNameState.value,
            onValueChange = { collectionNameState.value = it },
            label = { Text("Collection name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // A name made only of spaces trims to empty and stops at the status message, so
            // nothing is requested or started. Otherwise, only the permissions not yet granted are
            // requested, with request code 1, and the scan starts in the same click.
            Button(onClick = {
                val name = collectionNameState.value.trim()
                if (name.isEmpty()) {
                    scanStatus.value = "Enter a collection name first"
                    return@Button
                }
                val missing = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                ).filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                // The scan loop waits for the location permission, so it can start at once.
                if (missing.isNotEmpty()) activity.requestPermissions(missing.toTypedArray(), 1)
                activity.scanJob?.cancel()
                activity.startCollectionScan(
                    name,
                    onCountChanged = { scannedCount.value = it },
                    onStatus = { scanStatus.value = it }
                )
            }) { Text("Start") }
            // Stop cancels the job and sets only the status text, so the Saved rows count keeps
            // its last value.
            OutlinedButton(onClick = {
                activity.scanJob?.cancel()
                scanStatus.value = "Stopped"
            }) { Text("Stop") }
        }
        // Both lines read MutableState values, so each onStatus or onCountChanged write from the
        // scan redraws them.
        Text("Status: ${scanStatus.value}")
        Text("Saved rows: ${scannedCount.value}")
        // An explicit intent opens LocalCollectionsActivity without finishing this activity, so
        // Back returns here.
        OutlinedButton(onClick = {
            activity.startActivity(Intent(activity, LocalCollectionsActivity::class.java))
        }) { Text("Local collections") }
    }
}
