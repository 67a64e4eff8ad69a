// Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth in this folder).
package com.google.firebase.auth

class FirebaseUser(val uid: String, val email: String?, val isAnonymous: Boolean)
