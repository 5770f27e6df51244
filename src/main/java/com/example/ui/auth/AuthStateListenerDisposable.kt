/*
 * Removes the wrapped listener from the default Firebase Auth instance when the DisposableEffect
 * leaves composition or its keys change.
 */
package com.example.ui.auth

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth

class AuthStateListenerDisposable(
    private val listener: FirebaseAuth.AuthStateListener
) : DisposableEffectResult {
    override fun dispose() {
        Firebase.auth.removeAuthStateListener(listener)
    }
}
