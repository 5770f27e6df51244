// Stand-in for the Firebase Authentication library (in-process, for this project): the Kotlin extension.
package com.google.firebase.auth

import com.google.firebase.Firebase

/** The auth of the default FirebaseApp. */
val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
