/*
 * Hosts the collections list screen in Compose and turns its two callbacks into navigation:
 * opening a row starts the detail activity carrying that row's id and name, and back closes this
 * activity.
 */
package com.example.stormcloudagent

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.stormcloudagent.ui.theme.StormCloudAgentTheme

class LocalCollectionsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            StormCloudAgentTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    CollectionsScreen(
                        onOpen = { id, name ->
                            startActivity(
                                Intent(this, CollectionDetailActivity::class.java).apply {
                                    // These keys are literal strings rather than shared constants,
                                    // so whatever reads them must spell "collectionId" and
                                    // "collectionName" exactly the same way.
                                    putExtra("collectionId", id)
                                    putExtra("collectionName", name)
                                }
                            )
                        },
                        onBack = { finish() }
                    )
                }
            }
        }
    }
}
