/*
 * Robolectric and Compose tests of CollectionActivity. Each test signs in with e-mail before it
 * runs and signs out after. The tests drive the screen by its visible texts and inspect the
 * activity's scanJob. The scanning tests start from emptyDb and givenRadiosAndFix, then read back
 * the stored rows through the data access objects.
 */
package com.example.stormcloudagent

import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CollectionActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun signIn() {
        // The returned task is not awaited; a later test reads currentUser's uid and expects it on
        // the stored rows.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret")
    }

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun startSavesTheWifiAndBluetoothRowsWithTheFixAndShowsTheirCount() {
        val db = emptyDb()
        givenRadiosAndFix(52.5, 13.4)
        ActivityScenario.launch(CollectionActivity::class.java).use { scenario ->
            compose.onNodeWithText("Collection name").performTextInput("Trip")
            compose.onNodeWithText("Start").performClick()
            waitFor { compose.onAllNodesWithText("Saved rows: 2").fetchSemanticsNodes().isNotEmpty() }

            compose.onNodeWithText("Stop").performClick()
            compose.onNodeWithText("Status: Stopped").assertExists()
            // After Stop, the activity still holds scanJob, but that job is cancelled.
            scenario.onActivity { assertTrue(it.scanJob!!.isCancelled) }
        }

        val rows = runBlocking { db.scans().forCollection(db.collections().byName("Trip")!!.id) }
        assertEquals(
            setOf("wifi" to "aa:bb:cc:dd:ee:01", "bt" to "11:22:33:44:55:66"),
            rows.map { it.type to it.mac }.toSet()
        )
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        for (r in rows) {
            assertEquals(listOf(52.5, 13.4, uid), listOf(r.lat, r.lon, r.deviceId))
        }
    }

    @Test
    fun leavingTheScreenDuringTheBluetoothScanEndsTheLoopAndTheLeScan() {
        emptyDb()
        givenRadiosAndFix(52.5, 13.4)
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        lateinit var job: Job
        ActivityScenario.launch(CollectionActivity::class.java).use { scenario ->
            compose.onNodeWithText("Collection name").performTextInput("Trip")
            compose.onNodeWithText("Start").performClick()
            // Waiting for a registered callback puts the job inside its Bluetooth scan window when
            // the scenario closes.
            waitFor { scanner.scanCallbacks.isNotEmpty() }
            scenario.onActivity { job = it.scanJob!! }
        }
        // The job reference is taken before closing, because the activity cannot be reached after
        // the scenario is closed.
        waitFor { job.isCompleted }
        assertTrue(job.isCancelled)
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test
    fun startWithABlankNameStartsNothing() {
        ActivityScenario.launch(CollectionActivity::class.java).use { scenario ->
            compose.onNodeWithText("Start").performClick()
            compose.onNodeWithText("Status: Enter a collection name first").assertExists()
            scenario.onActivity { assertNull(it.scanJob) }
        }
    }

    @Test
    fun anAnonymousUserIsSentToLogin() {
        // With an anonymous session, the activity finishes during setup and starts LoginActivity,
        // so collecting needs an e-mail sign-in.
        FirebaseAuth.getInstance().signInAnonymously()
        val activity = Robolectric.buildActivity(CollectionActivity::class.java).setup().get()

        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
