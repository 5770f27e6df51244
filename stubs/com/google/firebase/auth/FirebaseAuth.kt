// Stand-in for the Firebase Authentication library (in-process, for this project): sign-in state of one FirebaseApp.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/** The signed-in user is held in this process only; listeners are called on the thread that changes it. */
class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    private var user: FirebaseUser? = null

    val currentUser: FirebaseUser?
        get() = user

    /** The listener is called at once with the current state, then on every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signOut() {
        if (user != null) {
            user = null
            notifyListeners()
        }
    }

    /**
     * Google sign-in without Google's account chooser, which is a sign-in service and not rebuilt here: signs in
     * the Google account whose e-mail the user gave. The uid is derived from the e-mail, so the same account
     * always gets the same uid; the provider is "google.com" and the e-mail counts as verified.
     */
    fun signInWithGoogleAccountEmail(email: String): Task<AuthResult> {
        val cleanEmail = email.trim().lowercase(Locale.ROOT)
        if (!EMAIL.matches(cleanEmail)) {
            return Tasks.forException(IllegalArgumentException("The e-mail address is badly formatted."))
        }
        val signedIn = FirebaseUser(uidFor(cleanEmail), cleanEmail, isEmailVerified = true, signInProviderId = GOOGLE_PROVIDER_ID)
        val changed = user?.uid != signedIn.uid
        user = signedIn
        if (changed) notifyListeners()
        return Tasks.forResult(AuthResult(signedIn))
    }

    private fun notifyListeners() {
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private const val GOOGLE_PROVIDER_ID = "google.com"
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instances = HashMap<String, FirebaseAuth>()

        /** The auth of the default FirebaseApp, which must be initialised. */
        @JvmStatic
        fun getInstance(): FirebaseAuth {
            val app = FirebaseApp.getInstance()
            return synchronized(instances) { instances.getOrPut(app.name) { FirebaseAuth() } }
        }

        /** 28 characters, like Firebase uids, from a hash of the provider and the e-mail. */
        private fun uidFor(email: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest("$GOOGLE_PROVIDER_ID:$email".toByteArray())
            val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            return digest.take(28).joinToString("") { chars[(it.toInt() and 0xFF) % chars.length].toString() }
        }
    }
}
