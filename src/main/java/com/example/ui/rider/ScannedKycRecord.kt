/*
 * Immutable value for one scanned document's result; verification defaults to true, and the
 * captured image may be null.
 */
package com.example.ui.rider

import android.graphics.Bitmap

data class ScannedKycRecord(
    val type: KycDocumentType,
    val documentNumber: String,
    val isVerified: Boolean = true,
    val timestamp: String,
    val capturedBitmap: Bitmap? = null,
    val scanNote: String = "Verified by AI & Admin Console"
)
