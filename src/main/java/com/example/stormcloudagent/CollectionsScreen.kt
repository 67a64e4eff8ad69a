/*
 * Lists the local collections. When the screen enters composition, a coroutine loads every
 * collection from AppDb on the IO dispatcher. The screen then moves from a spinner to an empty
 * message or a tappable list. A tap passes the row's id and name to onOpen, while Back only calls
 * onBack.
 */
package com.example.stormcloudagent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CollectionsScreen(onOpen: (Long, String) -> Unit, onBack: () -> Unit) {
    // Both values are remembered, so they survive recomposition but start over when the screen
    // leaves composition and comes back.
    var rows by remember { mutableStateOf<List<RowUi>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Keyed on Unit, the load runs once per entry into composition. Collections or scans added
    // later show only after the screen is composed again.
    LaunchedEffect(Unit) {
        rows = loadCollections()
        loading = false
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Local collections", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onBack) { Text("Back") }
        }
        Spacer(Modifier.height(12.dp))
        if (loading) {
            CircularProgressIndicator()
        } else if (rows.isEmpty()) {
            Text("No collections yet.")
        } else {
            LazyColumn {
                // No key is given, so the list tracks items by their position.
                items(rows) { r ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpen(r.id, r.name) }
                            .padding(vertical = 8.dp)
                    ) {
                        Text(r.name, fontWeight = FontWeight.Bold)
                        // The created time comes from formatTs, as yyyy-MM-dd HH:mm:ss in the
                        // device's time zone.
                        Text("${r.count} scans \u2022 ${r.created}")
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Runs one list query plus one countForCollection query per collection, so 3 collections take 4
 * queries, all off the main thread.
 */
private suspend fun loadCollections(): List<RowUi> =
    withContext(Dispatchers.IO) {
        val db = AppDb.get(App.instance())
        db.collections().list().map {
            RowUi(it.id, it.name, db.scans().countForCollection(it.id), formatTs(it.createdAt))
        }
    }
