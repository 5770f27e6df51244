/*
 * Pushes a new pricing config through the repository. Only when that succeeds does it store the
 * config the repository returns in UI state and show the per-km rates in the banner.
 */
package com.example.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.example.data.model.PricingConfig
import com.example.data.repository.SharedOrderRepository

suspend fun applyPricingUpdate(
    repository: SharedOrderRepository,
    config: PricingConfig,
    adminToken: String,
    pricingConfig: MutableState<PricingConfig>,
    adminActionBanner: MutableState<String>
) {
    val updateRes = repository.updatePricingConfig(config, adminToken)
    if (updateRes.isSuccess) {
        pricingConfig.value = updateRes.getOrNull()!!
        val updated = updateRes.getOrNull()!!
        // Each rate is truncated by toInt, so a fractional rate like 12.75 shows as 12.
        adminActionBanner.value = "Rates Updated by Alex Sample Admin: Bike ₹${updated.bikeRatePerKm.toInt()}/km, Scooter ₹${updated.scooterRatePerKm.toInt()}/km, Auto ₹${updated.autoRatePerKm.toInt()}/km, Mini Truck ₹${updated.miniTruckRatePerKm.toInt()}/km, Big Truck ₹${updated.bigTruckRatePerKm.toInt()}/km (${updated.surgePresetName})!"
    }
}
