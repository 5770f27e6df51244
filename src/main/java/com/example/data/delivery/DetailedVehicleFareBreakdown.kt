/*
 * Holds one vehicle type's fare result as immutable values: the trip inputs, each charge
 * component, surge and tax, the total, the rider and platform shares, preformatted display text,
 * and the quote it came from.
 */
package com.example.data.delivery

import com.example.data.model.FareBreakdown
import com.example.data.model.VehicleType

/**
 * As a data class, equality and copy cover every field, including quote, so breakdowns differing
 * only in formatted text compare unequal.
 */
data class DetailedVehicleFareBreakdown(
    val vehicleType: VehicleType,
    val isVehicleEnabledByAdmin: Boolean,
    val maxWeightKgForVehicle: Double,
    val distanceKm: Double,
    val weightKg: Double,
    val baseFareInr: Double,
    val perKmRateInr: Double,
    val distanceChargeInr: Double,
    val weightHandlingChargeInr: Double,
    val surgeMultiplier: Double,
    val minimumBaseFareApplied: Boolean,
    val subtotalBeforeTaxInr: Double,
    val taxesAndPlatformFeeInr: Double,
    val totalFareInr: Double,
    val riderEarning80Inr: Double,
    val platformCommission20Inr: Double,
    // Formatted display strings
    val formattedBaseFare: String,
    val formattedPerKmRate: String,
    val formattedDistanceCharge: String,
    val formattedWeightCharge: String,
    val formattedTaxesAndFees: String,
    val formattedTotalFare: String,
    // Underlying fare quote
    val quote: FareBreakdown
)
