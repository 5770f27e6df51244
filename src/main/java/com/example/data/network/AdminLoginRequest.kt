/*
 * Admin login body whose client IP and user agent default to fixed strings.
 */
package com.example.data.network

data class AdminLoginRequest(
    val email: String,
    val pin: String,
    val masterKey: String,
    val clientIp: String = "10.0.2.15",
    val userAgent: String = "QuickDelivery-Android-Official/1.0"
)
