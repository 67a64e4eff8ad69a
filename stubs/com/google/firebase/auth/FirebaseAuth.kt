// Stand-in for Firebase Authentication, which no registry serves: a local sign-in that keeps the
// signed-in user for the life of the process. No server is asked.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    /** Accepts an e-mail with an "@" and a non-empty password; the uid follows from the e-mail. */
    fun signInWithEmailAndPassword(email: String, password: String): Task<FirebaseUser> {
        if (!email.contains("@") || password.isEmpty()) {
            return Tasks.forException(IllegalArgumentException("Invalid e-mail or password."))
        }
        val uid = UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString()
        return signIn(FirebaseUser(uid, email, isAnonymous = false))
    }

    fun signInAnonymously(): Task<FirebaseUser> =
        signIn(FirebaseUser(UUID.randomUUID().toString(), null, isAnonymous = true))

    fun signOut() {
        currentUser = null
    }

    private fun signIn(user: FirebaseUser): Task<FirebaseUser> {
        currentUser = user
        return Tasks.forResult(user)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
