/*
 * Declares the suspend contract for sending an OTP, verifying it and admin login; each call
 * returns a retrofit Response wrapping its typed result and may throw NoSuchAlgorithmException.
 */
package com.example.data.network

import java.security.NoSuchAlgorithmException
import retrofit2.Response

/**
 * API contract for the Quick Delivery authentication endpoints.
 */
interface QuickDeliveryApiService {

    @Throws(NoSuchAlgorithmException::class)
    suspend fun sendOtp(
        request: SendOtpRequest
    ): Response<SendOtpResponse>

    @Throws(NoSuchAlgorithmException::class)
    suspend fun verifyOtp(
        request: VerifyOtpRequest
    ): Response<VerifyOtpResponse>

    @Throws(NoSuchAlgorithmException::class)
    suspend fun adminLogin(
        request: AdminLoginRequest
    ): Response<AdminLoginResponse>
}
