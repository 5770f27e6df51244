/*
 * Holds one rider check-in record with identity, vehicle, capture time, GPS position and a
 * gear-verification flag.
 */
package com.example.ui.components

import android.graphics.Bitmap

/**
 * The selfie bitmap defaults to null, so a record can be built from its text fields alone, for
 * example when no image is in memory.
 */
data class RiderLiveSelfieCheckInRecord(
    val checkInId: String,
    val riderId: String,
    val riderName: String,
    val riderMobile: String,
    val vehicleType: String,
    val vehiclePlate: String,
    val capturedAt: String,
    val gpsCoordinates: String,
    val helmetAndGearVerified: Boolean,
    val livePhotoSummary: String,
    val cloudSyncId: String,
    val selfieBitmap: Bitmap? = null
)
