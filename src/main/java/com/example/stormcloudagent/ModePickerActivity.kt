/*
 * Shows who is signed in and offers two buttons, one opening the collection screen and one opening
 * the co-traveler screen. Each button forwards the email and anonymous extras this activity
 * received, so the next screen sees the same identity.
 */
package com.example.stormcloudagent

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity

class ModePickerActivity : ComponentActivity() {

    companion object {
        /**
         * The login activity sends these keys and this activity forwards them, so they form the
         * contract between those screens.
         */
        const val EXTRA_EMAIL = "modepicker.email"  // who is signed in (or null)
        const val EXTRA_ANON  = "modepicker.anon"   // true if anonymous
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mode_picker)

        val tvSubtitle   = findViewById<TextView>(R.id.tvSubtitle)
        val btnScan      = findViewById<Button>(R.id.btnScan)
        val btnCounter   = findViewById<Button>(R.id.btnCounterIntel)

        val email = intent.getStringExtra(EXTRA_EMAIL)
        val isAnon = intent.getBooleanExtra(EXTRA_ANON, false)

        // The email takes precedence. The anonymous flag only shows when no email arrived, and
        // with neither present the subtitle is blank.
        tvSubtitle.text = when {
            email != null -> "Signed in as $email"
            isAnon        -> "Continuing anonymously"
            else          -> ""
        }

        btnScan.setOnClickListener {
            startActivity(
                Intent(this, CollectionActivity::class.java).apply {
                    email?.let { putExtra(EXTRA_EMAIL, it) }
                    if (isAnon) putExtra(EXTRA_ANON, true)
                }
            )
        }

        btnCounter.setOnClickListener {
            startActivity(
                Intent(this, CoTravelerActivity::class.java).apply {
                    email?.let { putExtra(EXTRA_EMAIL, it) }
                    if (isAnon) putExtra(EXTRA_ANON, true)
                }
            )
        }
    }
}
