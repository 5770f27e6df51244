// Stand-in for the Firebase Authentication library (in-process, for this project): the result of a sign-in.
package com.google.firebase.auth

/** The outcome of a successful sign-in. */
class AuthResult internal constructor(val user: FirebaseUser?)
