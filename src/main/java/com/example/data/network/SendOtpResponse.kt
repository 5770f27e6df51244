package com.example.data.network

data class SendOtpResponse(
    val success: Boolean,
    val message: String,
    val expiresInSeconds: Int = 300,
    val resendCooldownSeconds: Int = 30,
    val sandboxOtp: String? = null, // sandbox preview of the mobile OTP
    val sandboxEmailOtp: String? = null // sandbox preview of the email OTP
)
