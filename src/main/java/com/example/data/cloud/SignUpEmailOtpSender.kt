/*
 * Asks the auth backend to email a sign-up code, posting normalized email, role and device id
 * through the signed helper on the IO dispatcher.
 */
package com.example.data.cloud

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SignUpEmailOtpSender(private val context: Context, private val role: String, private val email: String) {
    suspend operator fun invoke(): Result<String> = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            // Trimming and lowercasing makes differently typed addresses produce the same request.
            put("email", email.trim().lowercase())
            put("role", role.trim().uppercase())
            put("deviceId", MultiPhoneLiveSyncManager.getOrInitDeviceId(context))
        }
        MultiPhoneLiveSyncManager.postSignedAuthJson(context, "/api/auth/send-email-otp", role, body)
    }
}
