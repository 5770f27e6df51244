package com.example.data.model

data class PickupProof(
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
    val capturedAt: String
) {
    // Complete once there is a photo, a sender name and a drawn signature path.
    fun isComplete(): Boolean {
        // Whitespace-only names fail; the signature test only needs a "<path" substring, not
        // well-formed SVG.
        return packagePhotoUrl.isNotBlank() && senderName.trim().isNotBlank() && senderSignatureSvg.contains("<path")
    }
}
