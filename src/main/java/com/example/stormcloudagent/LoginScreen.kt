/*
 * Signs the user in with Firebase Authentication from a Compose form. Both buttons pass their Task
 * to the local signIn helper, which clears the previous error and attaches listeners. Success
 * calls onLoginSuccess, and failure stores the exception's message in error, which the last line
 * of the column shows. The field values and the error live in remembered state, so they persist
 * across recompositions.
 */
package com.example.stormcloudagent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth

/**
 * E-mail and password sign-in, or anonymous sign-in. onLoginSuccess runs once the user is signed
 * in; a failure shows its message.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Accepts any Task, so the e-mail and the anonymous calls share one result path. Listeners
    // added without an executor run on the main thread, so writing error from them updates the UI
    // state there.
    fun signIn(task: Task<*>) {
        error = null
        task.addOnSuccessListener { onLoginSuccess() }
            .addOnFailureListener { e -> error = e.message ?: "Sign-in failed." }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Sign in", style = MaterialTheme.typography.headlineMedium)
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("E-mail") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    if (email.isBlank() || password.isEmpty()) {
                        error = "Enter your e-mail and password."
                    } else {
                        signIn(FirebaseAuth.getInstance().signInWithEmailAndPassword(email.trim(), password))
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Sign in") }
            // The anonymous path skips the field check, so it works with both fields empty.
            TextButton(onClick = { signIn(FirebaseAuth.getInstance().signInAnonymously()) }) {
                Text("Continue anonymously")
            }
            // A null error shows nothing. A failure whose exception has no message shows "Sign-in
            // failed.".
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
