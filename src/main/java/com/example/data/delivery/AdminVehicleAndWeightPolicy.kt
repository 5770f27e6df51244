/*
 * Holds admin switches and weight caps per vehicle type and answers whether a vehicle may be used
 * and how heavy a parcel it may carry. Types other than BIKE, SCOOTER and AUTO are always enabled
 * and get the global cap.
 */
package com.example.data.delivery

import com.example.data.model.VehicleType

data class AdminVehicleAndWeightPolicy(
    val bikeEnabled: Boolean = true,
    val scooterEnabled: Boolean = true,
    val autoEnabled: Boolean = true,
    val maxAllowedParcelWeightKg: Double = 20.0,
    val bikeMaxWeightKg: Double = 20.0,
    val scooterMaxWeightKg: Double = 20.0,
    val autoMaxWeightKg: Double = 20.0,
    val updatedBy: String = "System Default",
    val updatedAt: String = "Active"
) {
    fun isVehicleEnabled(vehicleType: VehicleType): Boolean {
        return when (vehicleType) {
            VehicleType.BIKE -> bikeEnabled
            VehicleType.SCOOTER -> scooterEnabled
            VehicleType.AUTO -> autoEnabled
            else -> true
        }
    }

    fun maxWeightForVehicle(vehicleType: VehicleType): Double {
        // Global Cap is absolute. Vehicle-specific caps cannot exceed this global value!
        val globalCap = maxAllowedParcelWeightKg.coerceIn(0.5, 20.0)
        val vehicleCap = when (vehicleType) {
            VehicleType.BIKE -> bikeMaxWeightKg
            VehicleType.SCOOTER -> scooterMaxWeightKg
            VehicleType.AUTO -> autoMaxWeightKg
            else -> globalCap
        }
        // Example: a global value of 30.0 is cut to 20.0, so a bike cap of 25.0 becomes 20.0, and
        // a cap of 0.2 is raised to 0.5.
        return vehicleCap.coerceIn(0.5, globalCap)
    }
}
