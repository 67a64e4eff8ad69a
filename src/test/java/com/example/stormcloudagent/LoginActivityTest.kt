/*
 * Drives the login screen under Robolectric through a Compose rule. It checks that an e-mail
 * sign-in starts ModePickerActivity with the e-mail extra and that an anonymous sign-in sets the
 * anonymous flag instead. It checks that a missing field or a rejected sign-in shows a message and
 * starts nothing, and that a user already signed in is forwarded at launch. FirebaseAuth is one
 * instance per process that keeps currentUser, so every test ends by signing out.
 */
package com.example.stormcloudagent

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToLog
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<LoginActivity>()

    /**
     * Without this, the user from one test would still be signed in when the next test's
     * LoginActivity starts.
     */
    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun signInOpensTheModePickerWithTheEmail() {
        // The README's start command prints this tree of the first screen.
        compose.onRoot().printToLog("LoginActivity")
        compose.onNodeWithText("E-mail").performTextInput("ann@example.com")
        compose.onNodeWithText("Password").performTextInput("secret")
        // Adding the click action picks out the clickable node among any that show exactly "Sign
        // in".
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
        // Runs the work the click posted to the main looper, so the started intent exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle()

        // nextStartedActivity removes and returns the oldest intent the activity started, or null
        // when there is none.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(ModePickerActivity::class.java.name, started.component?.className)
        assertEquals("ann@example.com", started.getStringExtra(ModePickerActivity.EXTRA_EMAIL))
        // The login activity is finishing once it has handed off to the picker.
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun anonymousSignInOpensTheModePickerFlaggedAnonymous() {
        compose.onNodeWithText("Continue anonymously").performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(compose.activity).nextStartedActivity
        assertTrue(started.getBooleanExtra(ModePickerActivity.EXTRA_ANON, false))
        assertNull(started.getStringExtra(ModePickerActivity.EXTRA_EMAIL))
    }

    @Test
    fun anEmptyFieldOrAFailedSignInShowsAMessageAndStays() {
        compose.onNodeWithText("E-mail").performTextInput("ann")
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
        // The empty-field message is checked without idling the looper, so it appears as soon as
        // the click is handled.
        compose.onNodeWithText("Enter your e-mail and password.").assertExists()

        compose.onNodeWithText("Password").performTextInput("secret")
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("Invalid e-mail or password.").assertExists()

        // Neither attempt signed anyone in, and no activity was started.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(compose.activity).nextStartedActivity)
    }

    @Test
    fun aSignedInUserSkipsStraightToTheModePicker() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@example.com", "pw")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ModePickerActivity::class.java.name, started.component?.className)
        assertEquals("bob@example.com", started.getStringExtra(ModePickerActivity.EXTRA_EMAIL))
    }
}
