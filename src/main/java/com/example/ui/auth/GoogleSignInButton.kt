/*
 * Lets the user enter the e-mail of a Google account and runs a Firebase sign-in for it in a
 * coroutine. Pressing the Google button shows or hides the e-mail field and a Continue button.
 * Continue closes the field and marks sign-in as running, which disables the Google button. It
 * then waits for the Firebase task to finish and calls exactly one of the two callbacks.
 */
package com.example.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * "Sign in with Google": opens a field for the Google account's e-mail, signs that account in
 * through Firebase Auth, then calls onAuthSuccess, or onAuthError with the reason the sign-in failed.
 */
@Composable
fun GoogleSignInButton(
    modifier: Modifier = Modifier,
    onAuthSuccess: () -> Unit,
    onAuthError: (String) -> Unit
) {
    // The scope belongs to this composition, so a sign-in still waiting on await is cancelled if
    // the button leaves the screen.
    val scope = rememberCoroutineScope()
    // Opened and closed by the Google button, and closed again by Continue so that the field
    // disappears once a request starts.
    var chooserOpen by remember { mutableStateOf(false) }
    var accountEmail by remember { mutableStateOf("") }
    // True from the Continue tap until the task succeeds or throws; the Google button is disabled
    // meanwhile, so the field cannot be reopened during a request.
    var signingIn by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = { chooserOpen = !chooserOpen },
            modifier = modifier.testTag("google_sign_in_btn"),
            enabled = !signingIn,
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("G  Sign in with Google", color = Color(0xFF1F2937), fontWeight = FontWeight.Bold)
        }
        // Google's account chooser is a sign-in service; here the account is the e-mail typed in.
        if (chooserOpen) {
            OutlinedTextField(
                value = accountEmail,
                onValueChange = { accountEmail = it },
                modifier = Modifier.fillMaxWidth().testTag("google_account_email_input"),
                label = { Text("Google account e-mail") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
            // Enabled only for a non-blank e-mail. The e-mail is read when the coroutine runs, and
            // it is not cleared afterwards, so reopening the field shows the last address.
            Button(
                onClick = {
                    chooserOpen = false
                    signingIn = true
                    scope.launch {
                        try {
                            // await suspends until the Firebase Task completes and rethrows its
                            // failure, so an error goes to the catch block below.
                            Firebase.auth.signInWithGoogleAccountEmail(accountEmail).await()
                            // signingIn is reset before the callback runs, so the button is
                            // enabled again whatever the callback does.
                            signingIn = false
                            onAuthSuccess()
                        } catch (e: Throwable) {
                            signingIn = false
                            // Any Throwable ends up here; an exception with no message is reported
                            // with the fixed fallback text.
                            onAuthError(e.message ?: "Google sign-in failed")
                        }
                    }
                },
                enabled = accountEmail.isNotBlank(),
                modifier = Modifier.fillMaxWidth().testTag("google_account_continue_btn"),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F766E))
            ) { Text("Continue with Google") }
        }
    }
}
