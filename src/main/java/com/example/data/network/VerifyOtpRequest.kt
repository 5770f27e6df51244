/*
 * Bundles a mobile number and OTP for verification; every other field has a default, so callers
 * may pass only those two.
 */
package com.example.data.network

data class VerifyOtpRequest(
    val mobileNumber: String,
    val otp: String,
    val emailOtp: String? = null,
    val name: String = "",
    val email: String = "",
    val termsAccepted: Boolean = true,
    val role: String = "CUSTOMER",
    val clientIp: String = "10.0.2.15",
    val userAgent: String = "QuickDelivery-Android-Official/1.0"
)
