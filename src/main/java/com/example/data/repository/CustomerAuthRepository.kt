/*
 * Sends and verifies mobile OTPs through the shared API service and returns each outcome as a
 * Result instead of throwing. Both methods refuse locally when terms are not accepted. Otherwise
 * each sends one request and counts the reply as success only when the HTTP status is successful
 * and the body reports success true. Any other reply becomes an IllegalArgumentException carrying
 * the server's message or a fixed fallback text.
 */
package com.example.data.repository

import com.example.data.network.QuickDeliveryApiClient
import com.example.data.network.QuickDeliveryApiService
import com.example.data.network.SendOtpRequest
import com.example.data.network.SendOtpResponse
import com.example.data.network.VerifyOtpRequest
import com.example.data.network.VerifyOtpResponse
import kotlin.coroutines.cancellation.CancellationException

/**
 * Customer sign-in and signup through mobile OTP; results are wrapped in [Result].
 */
class CustomerAuthRepository {
    /**
     * The service comes from the shared client object, so every instance of this repository uses
     * the same api.
     */
    private val api: QuickDeliveryApiService = QuickDeliveryApiClient.api

    suspend fun requestOtp(mobileNumber: String, termsAccepted: Boolean = true, role: String = "CUSTOMER"): Result<SendOtpResponse> {
        // Checked before any network call, so no request is sent when terms are declined.
        if (!termsAccepted) {
            return Result.failure(IllegalArgumentException("Please accept the Terms & Conditions before requesting an OTP or signing up."))
        }
        return try {
            val response = api.sendOtp(SendOtpRequest(mobileNumber = mobileNumber, termsAccepted = termsAccepted, role = role))
            val body = response.body()
            // A successful status with a null body or success false still fails, because
            // body?.success == true treats a null body as false.
            if (response.isSuccessful && body?.success == true) {
                Result.success(body)
            } else {
                Result.failure(IllegalArgumentException(body?.message ?: "Failed to send OTP"))
            }
        } catch (c: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being turned into a failed
            // Result.
            throw c
        } catch (t: Exception) {
            // Network and parsing exceptions are returned to the caller unchanged inside the
            // failure.
            Result.failure(t)
        }
    }

    suspend fun verifyOtp(
        mobileNumber: String,
        otp: String,
        emailOtp: String? = null,
        name: String = "",
        email: String = "",
        termsAccepted: Boolean = true,
        role: String = "CUSTOMER"
    ): Result<VerifyOtpResponse> {
        if (!termsAccepted) {
            return Result.failure(IllegalArgumentException("Please accept the Terms & Conditions to complete signup."))
        }
        return try {
            val response = api.verifyOtp(
                VerifyOtpRequest(
                    mobileNumber = mobileNumber, 
                    otp = otp,
                    emailOtp = emailOtp,
                    name = name, 
                    email = email, 
                    termsAccepted = termsAccepted,
                    role = role
                )
            )
            val body = response.body()
            if (response.isSuccessful && body?.success == true) {
                Result.success(body)
            } else {
                // A 200 reply with success false and message "Invalid OTP" yields a failure with
                // that text; a null body falls back to the fixed text.
                Result.failure(IllegalArgumentException(body?.message ?: "OTP verification failed"))
            }
        } catch (t: Exception) {
            Result.failure(t)
        }
    }
}
