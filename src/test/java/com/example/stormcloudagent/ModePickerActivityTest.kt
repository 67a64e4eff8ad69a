/*
 * Starts ModePickerActivity with an e-mail extra and checks the subtitle, then checks that each of
 * its two buttons starts its own activity with that e-mail passed on.
 */
package com.example.stormcloudagent

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModePickerActivityTest {
    @Test
    fun showsWhoIsSignedInAndOpensBothModesWithTheExtras() {
        val intent = Intent().putExtra(ModePickerActivity.EXTRA_EMAIL, "ann@example.com")
        val activity = Robolectric.buildActivity(ModePickerActivity::class.java, intent).setup().get()

        assertEquals("Signed in as ann@example.com", activity.findViewById<TextView>(R.id.tvSubtitle).text.toString())

        // Each pair is a button id and the activity it should start; nextStartedActivity takes one
        // intent per click, so each check reads the click just made.
        for ((button, target) in listOf(R.id.btnScan to CollectionActivity::class, R.id.btnCounterIntel to CoTravelerActivity::class)) {
            activity.findViewById<Button>(button).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(target.java.name, started.component?.className)
            assertEquals("ann@example.com", started.getStringExtra(ModePickerActivity.EXTRA_EMAIL))
        }
    }
}
