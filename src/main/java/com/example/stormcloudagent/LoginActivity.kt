/*
 * Sends the user to the mode picker once Firebase reports a signed-in user, either right at launch
 * or after the login screen reports success. Both paths forward the email and the anonymous flag
 * as extras. Both also call finish, so the login screen is removed from the back stack.
 */
package com.example.stormcloudagent

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.stormcloudagent.ui.theme.StormCloudAgentTheme
import com.google.firebase.auth.FirebaseAuth

class LoginActivity : ComponentActivity() {
    lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before currentUser is read below and before the success callback fires,
        // because reading an unset lateinit property throws.
        auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser

        // If already signed in, go straight to mode picker
        // carry over email / anon flag if present
        if (currentUser != null) {
            startActivity(
                Intent(this, ModePickerActivity::class.java).apply {
                    currentUser.email?.let { putExtra(ModePickerActivity.EXTRA_EMAIL, it) }
                    if (currentUser.isAnonymous) putExtra(ModePickerActivity.EXTRA_ANON, true)
                }
            )
            finish()
            // Returning here skips setContent, so no login UI is built for a user who is already
            // signed in.
            return
        }


        setContent {
            StormCloudAgentTheme(darkTheme = true) {
                LoginScreen(
                    onLoginSuccess = {
                        // after auth success, go to ModePickerActivity
                        val u = auth.currentUser
                        startActivity(
                            Intent(this@LoginActivity, ModePickerActivity::class.java).apply {
                                u?.email?.let { putExtra(ModePickerActivity.EXTRA_EMAIL, it) }
                                if (u?.isAnonymous == true) putExtra(ModePickerActivity.EXTRA_ANON, true)
                            }
                        )
                        finish()
                    }
                )
            }
        }
    }
}
