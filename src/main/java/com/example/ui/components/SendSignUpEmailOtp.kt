/*
 * Asks MultiPhoneLiveSyncManager to send a sign-up email OTP and writes the outcome into Compose
 * states owned by the caller. Both outcomes clear the sending flag, but nothing here sets it, so
 * the caller raises it before calling. A failure leaves the earlier sent-to address as it was.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.cloud.MultiPhoneLiveSyncManager

suspend fun sendSignUpEmailOtpAndUpdateState(
    context: Context,
    targetOtpEmail: String,
    prefsKeyPrefix: String,
    emailOtpSending: MutableState<Boolean>,
    emailOtpSentTo: MutableState<String>,
    emailOtpIsError: MutableState<Boolean>,
    emailOtpStatus: MutableState<String>,
) {
    val result = MultiPhoneLiveSyncManager.sendSignUpEmailOtp(context, targetOtpEmail, prefsKeyPrefix.uppercase())
    result.onSuccess { msg ->
        emailOtpSending.value = false
        emailOtpSentTo.value = targetOtpEmail
        emailOtpIsError.value = false
        emailOtpStatus.value = msg
    }.onFailure { err ->
        emailOtpSending.value = false
        emailOtpIsError.value = true
        emailOtpStatus.value = err.message ?: "Failed to send Email OTP."
    }
}
