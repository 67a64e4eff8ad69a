/*
 * Shows the detail screen for one collection, reading its id and name from the launching intent,
 * and closes itself when that screen calls back.
 */
package com.example.stormcloudagent

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.stormcloudagent.ui.theme.StormCloudAgentTheme

class CollectionDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing collectionId extra yields -1, and a missing name falls back to the label
        // Collection.
        val id = intent.getLongExtra("collectionId", -1L)
        val name = intent.getStringExtra("collectionName") ?: "Collection"

        setContent {
            StormCloudAgentTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // DetailScreen gets the trailing lambda and ends this activity when it invokes
                    // it.
                    DetailScreen(id, name) { finish() }
                }
            }
        }
    }
}
