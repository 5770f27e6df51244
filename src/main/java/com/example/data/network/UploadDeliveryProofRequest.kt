/*
 * Holds what a rider submits to prove a delivery: photo, recipient signature, verified OTP, cash
 * collected, position and capture time.
 */
package com.example.data.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The capturedAt default is computed each time an instance is built without it, on a 12-hour clock
 * with AM/PM and English month abbreviations, in the device's default time zone.
 */
data class UploadDeliveryProofRequest(
    val orderId: String,
    val riderId: String,
    val riderName: String,
    val deliveryPhotoUrl: String,
    val deliveryPhotoSummary: String = "Live Camera Drop Photo Verified",
    val recipientName: String,
    val recipientSignatureSvg: String,
    val verifiedOtp: String,
    val codAmountCollectedInr: Double = 0.0,
    val latitude: Double = 12.9352,
    val longitude: Double = 77.6245,
    val capturedAt: String = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date())
)
