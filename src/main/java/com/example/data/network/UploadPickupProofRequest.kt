/*
 * Holds what a rider submits to prove a package pickup: photo, sender signature, verified OTP,
 * position and capture time.
 */
package com.example.data.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Unlike the delivery request it has no cash amount; capturedAt defaults to the moment of
 * construction, in the same 12-hour format.
 */
data class UploadPickupProofRequest(
    val orderId: String,
    val riderId: String,
    val riderName: String,
    val packagePhotoUrl: String,
    val packagePhotoSummary: String = "Live Camera Package Photo Verified",
    val senderName: String,
    val senderSignatureSvg: String,
    val verifiedOtp: String,
    val latitude: Double = 12.9716,
    val longitude: Double = 77.5946,
    val capturedAt: String = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date())
)
