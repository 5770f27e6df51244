/*
 * Keeps one in-memory pricing config for five vehicle types and turns pickup and drop coordinates,
 * package weight and vehicle type into a priced fare breakdown. Changes go through
 * updatePricingConfig, which clamps each fare field, raises the version and pushes a summary onto
 * a capped, newest-first history; applySurgePreset builds on it, and resetToDefaults replaces the
 * config and history outright. calculateQuote reads one snapshot of the config, estimates road
 * distance from the Haversine distance, adds a tiered weight charge and does the money arithmetic
 * in paise before formatting rupee strings. validateAndComputeAuthoritativeFare recomputes that
 * quote and compares a client-sent total against it. Writers share the object's monitor, while
 * readers see the config through a volatile field.
 */
package com.example.data.pricing

import com.example.data.model.FareBreakdown
import com.example.data.model.PackageDetails
import com.example.data.model.PricingConfig
import com.example.data.model.PricingVersionRecord
import com.example.data.model.SurgePreset
import com.example.data.model.VehicleType
import kotlin.math.roundToLong

object ServerFareEngine {
    // Default authoritative rates:
    // Bike: Base ₹35, Rate ₹13/km
    // Scooter: Base ₹45, Rate ₹16/km
    // Auto: Base ₹65, Rate ₹22/km
    // Mini Truck: Base ₹180, Rate ₹38/km
    // Big Truck: Base ₹350, Rate ₹60/km
    const val DEFAULT_BIKE_BASE_FARE = 35.0
    const val DEFAULT_BIKE_RATE_PER_KM = 13.0
    const val DEFAULT_SCOOTER_BASE_FARE = 45.0
    const val DEFAULT_SCOOTER_RATE_PER_KM = 16.0
    const val DEFAULT_AUTO_BASE_FARE = 65.0
    const val DEFAULT_AUTO_RATE_PER_KM = 22.0
    const val DEFAULT_MINI_TRUCK_BASE_FARE = 180.0
    const val DEFAULT_MINI_TRUCK_RATE_PER_KM = 38.0
    const val DEFAULT_BIG_TRUCK_BASE_FARE = 350.0
    const val DEFAULT_BIG_TRUCK_RATE_PER_KM = 60.0
    /**
     * Share of the pre-tax fare kept as commission in calculateQuote; the rest becomes the rider
     * earning.
     */
    const val DEFAULT_PLATFORM_COMMISSION_PERCENT = 20.0
    /**
     * Floor for the pre-tax fare; calculateQuote raises the vehicle base fare to at least this
     * before comparing it with the computed sum.
     */
    const val DEFAULT_MINIMUM_BASE_FARE = 50.0

    // Active server-authoritative pricing config (v1 Default)
    @Volatile
    private var activeConfig: PricingConfig = PricingConfig(
        configVersion = 1,
        bikeBaseFare = DEFAULT_BIKE_BASE_FARE,
        bikeRatePerKm = DEFAULT_BIKE_RATE_PER_KM,
        scooterBaseFare = DEFAULT_SCOOTER_BASE_FARE,
        scooterRatePerKm = DEFAULT_SCOOTER_RATE_PER_KM,
        autoBaseFare = DEFAULT_AUTO_BASE_FARE,
        autoRatePerKm = DEFAULT_AUTO_RATE_PER_KM,
        miniTruckBaseFare = DEFAULT_MINI_TRUCK_BASE_FARE,
        miniTruckRatePerKm = DEFAULT_MINI_TRUCK_RATE_PER_KM,
        bigTruckBaseFare = DEFAULT_BIG_TRUCK_BASE_FARE,
        bigTruckRatePerKm = DEFAULT_BIG_TRUCK_RATE_PER_KM,
        platformCommissionPercent = DEFAULT_PLATFORM_COMMISSION_PERCENT,
        minimumBaseFare = DEFAULT_MINIMUM_BASE_FARE,
        weightTierBase = 40.0,
        surgeMultiplier = 1.0,
        surgePresetName = SurgePreset.NORMAL.label,
        updatedBy = "System Default",
        updatedAt = PricingConfig.currentTimestamp()
    )

    // Accumulating changelog history
    private val versionHistory = mutableListOf<PricingVersionRecord>(
        PricingVersionRecord(
            version = 1,
            updatedBy = "System Default",
            updatedAt = activeConfig.updatedAt,
            summary = "Initial v1 Rates: Bike ₹13/km, Scooter ₹16/km, Auto ₹22/km, Mini Truck ₹38/km, Big Truck ₹60/km (1.0x)"
        )
    )

    /**
     * Reads the volatile field without locking, so it can return the config just before or just
     * after a concurrent update, never a half-built one.
     */
    fun getPricingConfig(): PricingConfig = activeConfig

    /**
     * Returns a copy taken under the lock, so callers can iterate it while updates keep mutating
     * the live list.
     */
    @Synchronized
    fun getPricingVersionHistory(): List<PricingVersionRecord> = versionHistory.toList()

    // Update configuration with an accurate increment version and changelog records
    @Synchronized
    fun updatePricingConfig(newConfig: PricingConfig, actorName: String? = null): PricingConfig {
        // The new version is one past the active one unless the caller asks for a higher number:
        // active 3 with requested 1 gives 4, while requested 10 gives 10.
        val nextVersion = (activeConfig.configVersion + 1).coerceAtLeast(newConfig.configVersion)
        // Surge is held between 0.5x and 3.0x; a request of 4.0 is stored as 3.0.
        val surgeVal = newConfig.surgeMultiplier.coerceIn(0.5, 3.0)
        // Matches a preset within 0.01 of the clamped surge; with no match the name becomes, for
        // example, "Custom (1.75x)".
        val selectedPreset = SurgePreset.entries.find { kotlin.math.abs(it.multiplier - surgeVal) < 0.01 }
        
        // A non-blank actorName wins; otherwise the config's own updatedBy is used, and a blank
        // one falls back to a fixed admin label.
        val finalUpdatedBy = actorName?.takeIf { it.isNotBlank() }
            ?: newConfig.updatedBy.ifBlank { "Jordan Avery (Admin)" }
        val timestamp = PricingConfig.currentTimestamp()
        
        // Each fare field is clamped into its own fixed range, so out-of-range input is corrected
        // silently rather than rejected.
        val finalConfig = newConfig.copy(
            configVersion = nextVersion,
            bikeBaseFare = newConfig.bikeBaseFare.coerceIn(15.0, 500.0),
            bikeRatePerKm = newConfig.bikeRatePerKm.coerceIn(5.0, 150.0),
            scooterBaseFare = newConfig.scooterBaseFare.coerceIn(20.0, 600.0),
            scooterRatePerKm = newConfig.scooterRatePerKm.coerceIn(5.0, 200.0),
            autoBaseFare = newConfig.autoBaseFare.coerceIn(30.0, 800.0),
            autoRatePerKm = newConfig.autoRatePerKm.coerceIn(10.0, 300.0),
            miniTruckBaseFare = newConfig.miniTruckBaseFare.coerceIn(80.0, 2500.0),
            miniTruckRatePerKm = newConfig.miniTruckRatePerKm.coerceIn(15.0, 500.0),
            bigTruckBaseFare = newConfig.bigTruckBaseFare.coerceIn(150.0, 5000.0),
            bigTruckRatePerKm = newConfig.bigTruckRatePerKm.coerceIn(25.0, 800.0),
            platformCommissionPercent = newConfig.platformCommissionPercent.coerceIn(5.0, 40.0),
            minimumBaseFare = newConfig.minimumBaseFare.coerceIn(20.0, 1000.0),
            weightTierBase = newConfig.weightTierBase.coerceIn(20.0, 200.0),
            surgeMultiplier = surgeVal,
            surgePresetName = selectedPreset?.label ?: "Custom (${String.format(java.util.Locale.US, "%.2fx", surgeVal)})",
            updatedBy = finalUpdatedBy,
            updatedAt = timestamp
        )
        
        // The config is published before the history entry is written; a lock-free reader of
        // getPricingConfig can briefly see the new version while getPricingVersionHistory, which
        // waits for the lock, still lists the old one.
        activeConfig = finalConfig
        
        // Add versioning record to history list
        versionHistory.add(
            0, PricingVersionRecord(
                version = finalConfig.configVersion,
                updatedBy = finalUpdatedBy,
                updatedAt = timestamp,
                summary = "v${finalConfig.configVersion}: Bike ₹${finalConfig.bikeRatePerKm.toInt()}/km, Scooter ₹${finalConfig.scooterRatePerKm.toInt()}/km, Auto ₹${finalConfig.autoRatePerKm.toInt()}/km, Mini ₹${finalConfig.miniTruckRatePerKm.toInt()}/km, Big ₹${finalConfig.bigTruckRatePerKm.toInt()}/km • ${finalConfig.surgePresetName}"
            )
        )
        
        // Keep max 25 history items
        if (versionHistory.size > 25) {
            // Each update adds exactly one entry at index 0, so dropping only the last (oldest)
            // entry keeps the list at 25.
            versionHistory.removeAt(versionHistory.lastIndex)
        }
        
        return finalConfig
    }

    /**
     * Copies the active config with the preset's surge and label, then reuses updatePricingConfig
     * so the version, clamping and history apply; the nested synchronized call re-enters the same
     * monitor.
     */
    @Synchronized
    fun applySurgePreset(preset: SurgePreset, updatedBy: String = "Jordan Avery (Admin)"): PricingConfig {
        val updated = activeConfig.copy(
            surgeMultiplier = preset.multiplier,
            surgePresetName = preset.label,
            updatedBy = updatedBy
        )
        return updatePricingConfig(updated, updatedBy)
    }

    /**
     * Unlike updatePricingConfig, this sets the version back to 1 and discards all history instead
     * of appending to it.
     */
    @Synchronized
    fun resetToDefaults(): PricingConfig {
        val default = PricingConfig(
            configVersion = 1,
            bikeBaseFare = DEFAULT_BIKE_BASE_FARE,
            bikeRatePerKm = DEFAULT_BIKE_RATE_PER_KM,
            scooterBaseFare = DEFAULT_SCOOTER_BASE_FARE,
            scooterRatePerKm = DEFAULT_SCOOTER_RATE_PER_KM,
            autoBaseFare = DEFAULT_AUTO_BASE_FARE,
            autoRatePerKm = DEFAULT_AUTO_RATE_PER_KM,
            miniTruckBaseFare = DEFAULT_MINI_TRUCK_BASE_FARE,
            miniTruckRatePerKm = DEFAULT_MINI_TRUCK_RATE_PER_KM,
            bigTruckBaseFare = DEFAULT_BIG_TRUCK_BASE_FARE,
            bigTruckRatePerKm = DEFAULT_BIG_TRUCK_RATE_PER_KM,
            platformCommissionPercent = DEFAULT_PLATFORM_COMMISSION_PERCENT,
            minimumBaseFare = DEFAULT_MINIMUM_BASE_FARE,
            weightTierBase = 40.0,
            surgeMultiplier = 1.0,
            surgePresetName = SurgePreset.NORMAL.label,
            updatedBy = "Reset to Default",
            updatedAt = PricingConfig.currentTimestamp()
        )
        activeConfig = default
        versionHistory.clear()
        versionHistory.add(
            PricingVersionRecord(
                version = 1,
                updatedBy = "System Default",
                updatedAt = default.updatedAt,
                summary = "Reset v1 Default Rates"
            )
        )
        return default
    }

    /**
     * The default argument reads activeConfig at call time; calculateQuote passes its snapshot
     * instead so every lookup in one quote sees the same rates.
     */
    fun getVehicleBaseFare(vehicleType: VehicleType, config: PricingConfig = activeConfig): Double {
        return when (vehicleType) {
            VehicleType.BIKE -> config.bikeBaseFare
            VehicleType.SCOOTER -> config.scooterBaseFare
            VehicleType.AUTO -> config.autoBaseFare
            VehicleType.MINI_TRUCK -> config.miniTruckBaseFare
            VehicleType.BIG_TRUCK -> config.bigTruckBaseFare
        }
    }

    fun getVehicleRatePerKm(vehicleType: VehicleType, config: PricingConfig = activeConfig): Double {
        return when (vehicleType) {
            VehicleType.BIKE -> config.bikeRatePerKm
            VehicleType.SCOOTER -> config.scooterRatePerKm
            VehicleType.AUTO -> config.autoRatePerKm
            VehicleType.MINI_TRUCK -> config.miniTruckRatePerKm
            VehicleType.BIG_TRUCK -> config.bigTruckRatePerKm
        }
    }

    // Calculate realistic distance in road kilometers via an authoritative Haversine formula
    fun calculateDistanceKm(pickupLat: Double?, pickupLng: Double?, dropLat: Double?, dropLng: Double?): Double {
        // Any missing coordinate makes the whole trip priced as 5 km.
        if (pickupLat == null || pickupLng == null || dropLat == null || dropLng == null) return 5.0 // Fallback 5km
        
        val r = 6371.0 // Earth radius in km
        val dLatRad = Math.toRadians(dropLat - pickupLat)
        val dLngRad = Math.toRadians(dropLng - pickupLng)
        val a = kotlin.math.sin(dLatRad / 2) * kotlin.math.sin(dLatRad / 2) +
                kotlin.math.cos(Math.toRadians(pickupLat)) * kotlin.math.cos(Math.toRadians(dropLat)) *
                kotlin.math.sin(dLngRad / 2) * kotlin.math.sin(dLngRad / 2)
        // c is the central angle in radians, so multiplying by the radius yields the great-circle
        // kilometres.
        val c = 2 * kotlin.math.atan2(kotlin.math.sqrt(a), kotlin.math.sqrt(1 - a))
        val distKm = r * c
        
        // Multiply by 1.3 to mimic urban road routing compared to straight line aerial metrics
        val roadDist = distKm * 1.3
        // Rounds to one decimal and floors at 1 km: 0.4 km in a straight line becomes 0.52, then
        // 0.5, then 1.0.
        return String.format(java.util.Locale.US, "%.1f", roadDist).toDouble().coerceAtLeast(1.0)
    }

    /**
     * Public entry that prices weight against the live config; the private overload lets a quote
     * reuse its own snapshot.
     */
    fun calculateWeightCharge(weightKgStr: String): Double = calculateWeightCharge(weightKgStr, activeConfig)

    /**
     * Tiers join without jumps up to 20 kg: with the tier base at 40, "3" gives 70, "5" gives 100,
     * "8" gives 160, "20" gives 450; above 20 kg the base is ignored and the charge is weight/10 ×
     * 320 capped at 650, so "25" gives 650.
     */
    private fun calculateWeightCharge(weightKgStr: String, config: PricingConfig): Double {
        val wTier = config.weightTierBase
        return when {
            weightKgStr.toDoubleOrNull() == null -> wTier
            weightKgStr.toDouble() <= 1.0 -> wTier
            weightKgStr.toDouble() <= 5.0 -> wTier + (weightKgStr.toDouble() - 1.0) * 15.0
            weightKgStr.toDouble() <= 10.0 -> wTier + 60.0 + (weightKgStr.toDouble() - 5.0) * 20.0
            weightKgStr.toDouble() <= 20.0 -> wTier + 160.0 + (weightKgStr.toDouble() - 10.0) * 25.0
            else -> kotlin.math.min((weightKgStr.toDouble() / 10.0) * 320.0, 650.0)
        }
    }

    // Full server fare quote calculator
    fun calculateQuote(
        pickupLat: Double?,
        pickupLng: Double?,
        dropLat: Double?,
        dropLng: Double?,
        packageDetails: PackageDetails,
        vehicleType: VehicleType
    ): FareBreakdown {
        // Snapshot taken once so a concurrent update cannot mix old and new rates within one
        // quote.
        val config = activeConfig
        val distKm = calculateDistanceKm(pickupLat, pickupLng, dropLat, dropLng)
        
        val baseFare = getVehicleBaseFare(vehicleType, config)
        val ratePerKm = getVehicleRatePerKm(vehicleType, config)
        // Surge scales only the per-km rate, not the base fare or weight charge.
        val effectiveKmRate = ratePerKm * config.surgeMultiplier
        
        val distanceChargeUncompressed = distKm * effectiveKmRate
        
        // Vehicle-specific weight tiered extra charges
        val weightChargeAmount = calculateWeightCharge(packageDetails.weightKg, config)
        
        // Server-authoritative computations in paise (1₹ = 100 paise) to avoid rounding drift
        val minBase = getVehicleBaseFare(vehicleType, config).coerceAtLeast(config.minimumBaseFare)
        // With default bike rates, 10 km and "3" kg: 35 + 130 + 70 = 235 beats the 50 floor,
        // giving 23500 paise.
        val baseFarePaise = (maxOf(minBase, baseFare + distanceChargeUncompressed + weightChargeAmount) * 100).roundToLong()
        // Continuing the example, 20% of 23500 is 4700 paise commission, leaving 18800 for the
        // rider.
        val commissionPaise = (baseFarePaise * (config.platformCommissionPercent / 100.0)).roundToLong()
        val riderEarningPaise = baseFarePaise - commissionPaise
        // GST is 5% of the pre-tax fare only: 1175 paise here, giving a 24675 paise (₹246.75)
        // total.
        val taxesPaise = (baseFarePaise * 0.05).roundToLong() // 5% GST taxes
        val grandTotalPaise = baseFarePaise + taxesPaise
        
        // Divide back to Rupees in double
        val distanceChargeVal = (distanceChargeUncompressed * 100).roundToLong() / 100.0
        // This displayed figure combines the base fare with the weight charge, matching the "Base
        // + Weight" label built below.
        val weightChargeVal = ((baseFare + weightChargeAmount) * 100).roundToLong() / 100.0
        val taxesVal = taxesPaise / 100.0
        val commissionVal = commissionPaise / 100.0
        val riderEarningVal = riderEarningPaise / 100.0
        val grandTotalVal = grandTotalPaise / 100.0
        
        // Every amount is formatted with the US locale, so the text has a dot decimal and no
        // grouping commas, which the validator's parsing relies on.
        return FareBreakdown(
            distance = distKm,
            distanceCharge = String.format(java.util.Locale.US, "₹%.2f (%.1f km @ ₹%.0f/km)", distanceChargeVal, distKm, effectiveKmRate),
            weightCharge = String.format(java.util.Locale.US, "₹%.2f (Base ₹%.0f + Weight)", weightChargeVal, baseFare),
            otherFees = String.format(java.util.Locale.US, "₹%.2f (5%% GST)", taxesVal),
            platformCommission = String.format(java.util.Locale.US, "₹%.2f (%.0f%%)", commissionVal, config.platformCommissionPercent),
            riderEarning = String.format(java.util.Locale.US, "₹%.2f", riderEarningVal),
            totalAmount = String.format(java.util.Locale.US, "₹%.2f", grandTotalVal),
            pricingNote = "Admin-governed rate: ₹${effectiveKmRate.toInt()}/km (${vehicleType.title}), Base ₹${baseFare.toInt()}, Surge ${config.surgePresetName}, ${config.platformCommissionPercent.toInt()}% platform split."
        )
    }

    // Double-authoritative server fare validation (rejects client tampered amounts)
    fun validateAndComputeAuthoritativeFare(
        pickupLat: Double?,
        pickupLng: Double?,
        dropLat: Double?,
        dropLng: Double?,
        packageDetails: PackageDetails,
        vehicleType: VehicleType,
        clientSuppliedTotalInr: Double? = null
    ): Result<FareBreakdown> {
        val serverQuote = calculateQuote(pickupLat, pickupLng, dropLat, dropLng, packageDetails, vehicleType)
        
        if (clientSuppliedTotalInr != null) {
            // The server total is parsed back from the formatted string; a parse failure would
            // compare against 0.0.
            val serverTotal = serverQuote.totalAmount.replace("₹", "").replace(",", "").trim().toDoubleOrNull() ?: 0.0
            // A client total more than ₹0.05 away from the recomputed one fails; with ₹246.75
            // computed, ₹246.00 is refused.
            if (kotlin.math.abs(serverTotal - clientSuppliedTotalInr) > 0.05) {
                return Result.failure(
                    SecurityException(
                        "Untrusted client fare rejected! Client supplied ₹${String.format(java.util.Locale.US, "%.2f", clientSuppliedTotalInr)} but trusted backend calculated ${serverQuote.totalAmount}."
                    )
                )
            }
        }
        // When the client sends no total, the recomputed quote is returned with no comparison.
        return Result.success(serverQuote)
    }
}
