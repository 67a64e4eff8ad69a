/*
 * Shows one collection's stored scans as a table that scrolls sideways. DetailScreen starts with
 * loading set to true and an empty list. A LaunchedEffect calls loadRows, which runs the DAO query
 * off the main thread, then stores the result and clears loading. From those two state values the
 * body picks a spinner, an empty-list message or the table. formatTs turns each row's timestamp
 * into readable text.
 */
package com.example.stormcloudagent

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.stormcloudagent.data.AppDb
import com.example.stormcloudagent.data.ScanEntity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DetailScreen(collectionId: Long, name: String, onBack: () -> Unit) {
    var rows by remember { mutableStateOf<List<ScanEntity>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Keyed on collectionId, so a new id cancels the running load and starts another; loading goes
    // back to true first, so the previous collection's rows are hidden until the new ones arrive.
    LaunchedEffect(collectionId) {
        loading = true
        rows = loadRows(collectionId)
        loading = false
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(text = name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onBack) { Text("Back") }
        }
        Spacer(Modifier.height(12.dp))
        if (loading) {
            CircularProgressIndicator()
        } else if (rows.isEmpty()) {
            Text("No entries yet.")
        } else {
            // One scroll state shared by the header and every body row, so all of them scroll
            // sideways together and their columns stay aligned.
            val hscroll = rememberScrollState()
            Row(modifier = Modifier.horizontalScroll(hscroll).padding(bottom = 6.dp)) {
                // These widths (80, 160, 170, 70, 120, 120, 180 dp) must match the body cells
                // below in the same order, or the header drifts out of line with its column.
                Text("Type", modifier = Modifier.width(80.dp))
                Text("SSID", modifier = Modifier.width(160.dp))
                Text("MAC", modifier = Modifier.width(170.dp))
                Text("RSSI", modifier = Modifier.width(70.dp))
                Text("Lat", modifier = Modifier.width(120.dp))
                Text("Lon", modifier = Modifier.width(120.dp))
                Text("Time", modifier = Modifier.width(180.dp))
            }
            Divider()
            LazyColumn {
                items(rows) { r ->
                    Row(
                        modifier = Modifier
                            .horizontalScroll(hscroll)
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                    ) {
                        Text(r.type, modifier = Modifier.width(80.dp))
                        // A null SSID shows as "<hidden>", a null MAC as an empty cell, and a null
                        // RSSI as 0, so a missing reading looks the same as a real 0.
                        Text(r.ssid ?: "<hidden>", modifier = Modifier.width(160.dp))
                        Text(r.mac ?: "", modifier = Modifier.width(170.dp))
                        Text((r.rssi ?: 0).toString(), modifier = Modifier.width(70.dp))
                        // Six decimals, e.g. 51.5 becomes "51.500000"; String.format uses the
                        // default locale, so the decimal separator may be a comma.
                        Text("%.6f".format(r.lat), modifier = Modifier.width(120.dp))
                        Text("%.6f".format(r.lon), modifier = Modifier.width(120.dp))
                        Text(formatTs(r.timestamp), modifier = Modifier.width(180.dp))
                    }
                    Divider()
                }
            }
        }
    }
}

/**
 * Runs the database read on Dispatchers.IO so the composable's coroutine doesn't block the main
 * thread; forCollection gets the collection id and 5000.
 */
private suspend fun loadRows(collectionId: Long): List<ScanEntity> =
    withContext(Dispatchers.IO) {
        AppDb.get(App.instance()).scans().forCollection(collectionId, 5000)
    }

/**
 * Reads ts as milliseconds since the epoch and prints it in the default time zone, so 0 shows as
 * 1970-01-01 00:00:00 in UTC. A fresh SimpleDateFormat per call means no instance is shared, since
 * the class is not thread-safe.
 */
fun formatTs(ts: Long): String {
    val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return f.format(Date(ts))
}
