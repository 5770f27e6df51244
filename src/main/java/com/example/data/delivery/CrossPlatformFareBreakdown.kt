package com.example.data.delivery

/**
 * Unified cross-platform fare breakdown for iOS and Android apps sync.
 */
data class CrossPlatformFareBreakdown(
    val distanceKm: Double,
    val vehicleType: String,
    val totalAmountPaise: Long,
    val platformCommissionPaise: Long, // 20% company commission
    val riderEarningPaise: Long // 80% rider earning
) {
    /**
     * Converts paise to rupees for display, for example 11800 becomes 118.0. The stored Long paise
     * stay exact.
     */
    fun getTotalAmountInr(): Double = totalAmountPaise / 100.0
    fun getPlatformCommissionInr(): Double = platformCommissionPaise / 100.0
    fun getRiderEarningInr(): Double = riderEarningPaise / 100.0
}
