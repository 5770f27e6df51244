/*
 * Replaces the selected vehicle when the policy disables it, taking the first enabled of bike,
 * scooter and auto.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.delivery.AdminVehicleAndWeightPolicy
import com.example.data.model.VehicleType

internal suspend fun customerAppScreenVehicleFallbackEffect(
    vehiclePolicy: State<AdminVehicleAndWeightPolicy>,
    selectedVehicle: MutableState<VehicleType>
) {
    if (!vehiclePolicy.value.isVehicleEnabled(selectedVehicle.value)) {
        val fallback = listOf(VehicleType.BIKE, VehicleType.SCOOTER, VehicleType.AUTO)
            .firstOrNull { vehiclePolicy.value.isVehicleEnabled(it) }
        // When none of those three is enabled, bike is chosen anyway.
        selectedVehicle.value = fallback ?: VehicleType.BIKE
    }
}
