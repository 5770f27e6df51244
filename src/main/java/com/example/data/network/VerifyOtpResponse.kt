/*
 * Reports the outcome of an OTP check; token and customer default to null, and remainingAttempts
 * defaults to 5 when omitted.
 */
package com.example.data.network

import com.example.data.model.CustomerProfile

data class VerifyOtpResponse(
    val success: Boolean,
    val message: String,
    val token: String? = null,
    val remainingAttempts: Int = 5,
    val customer: CustomerProfile? = null
)
