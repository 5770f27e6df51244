/*
 * Carries a mobile number for sending an OTP, plus terms, role and client defaults.
 */
package com.example.data.network

data class SendOtpRequest(
    val mobileNumber: String,
    val termsAccepted: Boolean = true,
    val role: String = "CUSTOMER",
    val clientIp: String = "10.0.2.15",
    val userAgent: String = "QuickDelivery-Android-Official/1.0"
)
