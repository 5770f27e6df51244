/*
 * Asks MultiPhoneLiveSyncManager to check the typed sign-up OTP and writes the outcome into
 * Compose states owned by the caller. Both outcomes clear the verifying flag, so the caller must
 * set it beforehand. On success it records the verified address and clears the shared error
 * message. A failure changes only the flag and status, so an earlier verified address and error
 * message stay as they were.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.cloud.MultiPhoneLiveSyncManager

suspend fun verifySignUpEmailOtpAndUpdateState(
    context: Context,
    targetOtpEmail: String,
    prefsKeyPrefix: String,
    emailOtpInput: MutableState<String>,
    emailOtpVerifying: MutableState<Boolean>,
    verifiedOtpEmail: MutableState<String>,
    emailOtpIsError: MutableState<Boolean>,
    emailOtpStatus: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    val result = MultiPhoneLiveSyncManager.verifySignUpEmailOtp(context, targetOtpEmail, emailOtpInput.value, prefsKeyPrefix.uppercase())
    result.onSuccess { msg ->
        emailOtpVerifying.value = false
        verifiedOtpEmail.value = targetOtpEmail
        emailOtpIsError.value = false
        emailOtpStatus.value = msg
        errorMessage.value = null
    }.onFailure { err ->
        emailOtpVerifying.value = false
        emailOtpIsError.value = true
        emailOtpStatus.value = err.message ?: "Invalid OTP."
    }
}
