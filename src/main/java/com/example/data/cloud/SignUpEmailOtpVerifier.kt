/*
 * Submits a sign-up email code for checking, posting normalized email, digits-only code, role and
 * device id through the same signed helper as the sender, off the main thread.
 */
package com.example.data.cloud

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SignUpEmailOtpVerifier(private val context: Context, private val role: String, private val email: String, private val otp: String) {
    suspend operator fun invoke(): Result<String> = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("email", email.trim().lowercase())
            // Non-digit characters are dropped, so an entry like "12 34-56" is sent as "123456".
            put("otp", otp.filter { it.isDigit() }.trim())
            put("role", role.trim().uppercase())
            put("deviceId", MultiPhoneLiveSyncManager.getOrInitDeviceId(context))
        }
        MultiPhoneLiveSyncManager.postSignedAuthJson(context, "/api/auth/verify-email-otp", role, body)
    }
}
