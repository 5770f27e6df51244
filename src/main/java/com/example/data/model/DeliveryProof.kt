package com.example.data.model

/**
 * Completeness ignores verifiedOtp, capturedAt and the COD amount; only the photo URL, a non-blank
 * recipient name and a drawn signature path count.
 */
data class DeliveryProof(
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
    val capturedAt: String
) {
    // A signature only counts once the SVG holds at least one drawn path.
    val isComplete: Boolean
        get() = deliveryPhotoUrl.isNotBlank() && recipientName.trim().isNotBlank() && recipientSignatureSvg.contains("<path")
}
