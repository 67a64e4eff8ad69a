/*
 * Fills the database through ScanStore with one collection of two Wi-Fi rows and one empty
 * collection. The test then checks the list screen, the intent a tap builds, and the detail screen
 * for both collections.
 */
package com.example.stormcloudagent

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.example.stormcloudagent.data.ScanStore
import com.example.stormcloudagent.data.WifiRow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalCollectionsActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Polls for up to 10 s, because both screens load their data in a coroutine before showing
     * text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun collectionsAreListedWithTheirCountsAndOpenTheirRows() {
        emptyDb()
        val ctx = RuntimeEnvironment.getApplication()
        val (morning, empty) = runBlocking {
            val morning = ScanStore.ensureCollection(ctx, "Morning")
            // Both rows share a MAC, the time 1000 and the coordinates 1.5 and 2.5, so only their
            // SSIDs tell them apart.
            ScanStore.insertWifi(ctx, morning, listOf("CafeNet", "Bus WiFi").map {
                WifiRow(it, "aa:00", -50, 1_000, "[ESS]", 1.5, 2.5, "uid")
            })
            morning to ScanStore.ensureCollection(ctx, "Empty")
        }

        lateinit var opened: Intent
        ActivityScenario.launch(LocalCollectionsActivity::class.java).use { scenario ->
            waitForText("Morning")
            compose.onNodeWithText("2 scans", substring = true).assertExists()
            // A substring match is used because each line reads as the count followed by a bullet
            // and the created time.
            compose.onNodeWithText("0 scans", substring = true).assertExists()
            compose.onNodeWithText("Morning").performClick()
            scenario.onActivity { opened = shadowOf(it).nextStartedActivity }
        }
        assertEquals(CollectionDetailActivity::class.java.name, opened.component?.className)
        // The extras collectionId and collectionName carry the tapped row's id and name to the
        // detail activity.
        assertEquals(morning, opened.getLongExtra("collectionId", -1))
        assertEquals("Morning", opened.getStringExtra("collectionName"))

        ActivityScenario.launch<CollectionDetailActivity>(opened).use {
            waitForText("CafeNet")
            compose.onNodeWithText("Bus WiFi").assertExists()
            // Each of the two rows prints its 1.5 coordinate with six decimals, so exactly two
            // nodes match.
            compose.onAllNodesWithText("1.500000").assertCountEquals(2)
            // Scrolling the rows sideways takes the header along.
            compose.onAllNodesWithText(formatTs(1_000))[0].performScrollTo()
            assertEquals(
                compose.onAllNodesWithText(formatTs(1_000))[0].fetchSemanticsNode().positionInRoot.x,
                compose.onNodeWithText("Time").fetchSemanticsNode().positionInRoot.x
            )
        }
        // Only the id is passed. Seeing "No entries yet." shows that loading finished and the rows
        // came back empty.
        val emptyIntent = Intent(ctx, CollectionDetailActivity::class.java).putExtra("collectionId", empty)
        ActivityScenario.launch<CollectionDetailActivity>(emptyIntent).use {
            waitForText("No entries yet.")
        }
    }
}
