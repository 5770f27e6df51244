package com.example.data.model

/**
 * Only riderId, name and mobile are required; every other field falls back to the preset values
 * below. Money amounts are Double rupees, and data class equality compares every field, including
 * location and balances.
 */
data class RiderProfile(
    val riderId: String,
    val name: String,
    val mobile: String,
    val email: String = "rider@delivery.example",
    val aadhaarNumber: String = "XXXX-XXXX-8291",
    val panNumber: String = "ABCDE1234F",
    val vehicleType: VehicleType = VehicleType.BIKE,
    val vehicleNumber: String = "KA-01-EQ-4455",
    val verificationStatus: RiderVerificationStatus = RiderVerificationStatus.VERIFIED,
    val accountStatus: String = "ACTIVE",
    val isOnline: Boolean = true,
    val walletBalanceInr: Double = 1480.0,
    val commissionDebtInr: Double = 90.0,
    val totalDeliveries: Int = 32,
    val adminApprovalNote: String? = null,

    // Work mode and current shift state
    val workMode: RiderWorkMode = RiderWorkMode.FULL_TIME,
    val shiftStatus: RiderShiftStatus = RiderShiftStatus.ON_ACTIVE_SHIFT,
    val completedOrdersToday: Int = 0,

    // Current location coordinates
    val currentLat: Double = 12.9784,
    val currentLng: Double = 77.6408,

    // Timestamp when the shift last ended
    val lastShiftEndedAt: String? = null,

    // UPI settlement details for direct-to-rider payments
    val verifiedUpiId: String = "demo.rider@okaxis",
    val supportsDirectToRiderUpi: Boolean = true,

    // Dispatch state written by the assignment engine
    val activeOrderCount: Int = 0,
    val isAvailable: Boolean = true
)
