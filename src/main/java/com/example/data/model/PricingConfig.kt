/*
 * Holds one immutable set of fare settings: a base fare and a per-kilometre rate for each vehicle
 * type, plus commission, minimum fare, weight tier, surge values and who last changed them. Every
 * field has a default, so a no-argument instance gives the full default set.
 */
package com.example.data.model

data class PricingConfig(
    val configVersion: Int = 1,
    // Two-wheeler base fares
    val bikeBaseFare: Double = 35.0,
    val bikeRatePerKm: Double = 13.0,
    val scooterBaseFare: Double = 45.0,
    val scooterRatePerKm: Double = 16.0,
    // Auto and Mini Truck
    val autoBaseFare: Double = 65.0,
    val autoRatePerKm: Double = 22.0,
    val miniTruckBaseFare: Double = 180.0,
    val miniTruckRatePerKm: Double = 38.0,
    // Heavy / Big Truck
    val bigTruckBaseFare: Double = 350.0,
    val bigTruckRatePerKm: Double = 60.0,
    // Global commission percentages and surge prices
    val platformCommissionPercent: Double = 20.0, // 20% platform commission
    val minimumBaseFare: Double = 50.0,
    val weightTierBase: Double = 40.0,
    val surgeMultiplier: Double = 1.0,
    val surgePresetName: String = SurgePreset.NORMAL.label,
    val updatedBy: String = "Admin Console",
    val updatedAt: String = currentTimestamp()
) {
    companion object {
        /**
         * Called by the updatedAt default for each instance built without a timestamp, so it
         * records the time of construction; Locale.US keeps the month and AM/PM text in English.
         */
        fun currentTimestamp(): String {
            val sdf = java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", java.util.Locale.US)
            return sdf.format(java.util.Date())
        }
    }
}
