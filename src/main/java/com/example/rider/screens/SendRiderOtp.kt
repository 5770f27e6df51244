/*
 * Requests a rider OTP for the entered mobile number and terms choice, then updates the login
 * states: on success the code is marked sent and prefilled, on failure an error is shown.
 */
package com.example.rider.screens

import androidx.compose.runtime.MutableState

import com.example.data.repository.CustomerAuthRepository

// Calls the repository suspend function to request/send a Rider OTP code.
internal suspend fun sendRiderOtp(
    authRepository: CustomerAuthRepository,
    riderMobile: MutableState<String>,
    termsAccepted: MutableState<Boolean>,
    otpSent: MutableState<Boolean>,
    sandboxOtpHint: MutableState<String?>,
    enteredOtp: MutableState<String>,
    isAuthError: MutableState<Boolean>,
    authStatusMessage: MutableState<String>
) {
    val res = authRepository.requestOtp(
        riderMobile.value,
        termsAccepted.value,
        "RIDER"
    )
    res.onSuccess { resp ->
        otpSent.value = true
        sandboxOtpHint.value = resp.sandboxOtp
        // With no sandbox code, the entry field is reset to an empty string.
        enteredOtp.value = resp.sandboxOtp ?: ""
        isAuthError.value = false
        // A null sandboxOtp prints as the text null in this message.
        authStatusMessage.value = "${resp.message} (Sandbox OTP: ${resp.sandboxOtp})"
    }.onFailure { err ->
        isAuthError.value = true
        authStatusMessage.value = err.message ?: "Failed to send Rider OTP"
    }
}
