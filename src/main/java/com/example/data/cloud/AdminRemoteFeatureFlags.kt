package com.example.data.cloud

import java.util.Calendar
import org.json.JSONObject
import kotlin.math.max

/**
 * Global control flags published by admin.
 *
 * All flags are serialised via `JSONObject` using camelCase keys.
 *
 * ## Schema versioning
 * `flagsSchemaVersion` is written on every serialisation and compared in [fromJson] so that
 * documents from older schemas fall back to defaults for newer flags.
 */
data class AdminRemoteFeatureFlags(
    val scheduledDeliveryEnabled: Boolean = true,
    val multiDropEnabled: Boolean = true,
    val surgePricingEnabled: Boolean = false,
    val surgeMultiplier: Double = 1.25,
    val parcelInsuranceEnabled: Boolean = true,
    val insuranceFeeInr: Int = 15,
    val referralWalletEnabled: Boolean = true,
    val referralBonusInr: Int = 50,
    val codEnabled: Boolean = true,
    val maxCodLimitInr: Int = 2000,
    val platformCommissionPercent: Int = 20,
    val maintenanceBannerEnabled: Boolean = false,
    val maintenanceMessage: String = "",
    /**
     * List of 6-digit PIN codes where service is active.
     * If this field is BLANK (default), all PIN codes are treated as serviceable.
     * If this field HAS value, only the listed PIN codes are allowed.
     */
    val serviceablePinCodesCsv: String = "",
    /**
     * When true, riders who complete [riderMissionTargetOrders] deliveries
     * earn a [riderMissionBonusInr] bonus.
     */
    val riderTargetMissionEnabled: Boolean = false,
    val riderMissionTargetOrders: Int = 5,
    val riderMissionBonusInr: Int = 150,
    /** Fleet-wide broadcast message from admin. */
    val adminBroadcastMessage: String = "",
    /** Upper-cased broadcast target; defaults to "ALL". */
    val adminBroadcastTarget: String = "ALL",
    /** Epoch ms stamped when admin publishes a broadcast. */
    val adminBroadcastEpochMs: Long = 0L,
    /** Admin Security PIN; parsed as digits only, at most 4. */
    val adminSecurityPin: String = "",
    // -- Wait-time & cancellation rules --
    /** When true, a per-minute wait fee applies after the [freeWaitMinutes] grace period. */
    val waitTimeAndCancelRuleEnabled: Boolean = true,
    /** Grace period before wait fees start being charged (minutes). */
    val freeWaitMinutes: Int = 5,
    /** Per-minute wait fee charged after [freeWaitMinutes] have elapsed. */
    val waitFeePerMinuteInr: Int = 5,
    /** Cancellation penalty charged to the customer. */
    val cancellationPenaltyInr: Int = 30,
    // -- Live gateway toggle --
    /** Whether the live payment gateway mode is on. */
    val liveGatewayModeEnabled: Boolean = false,
    /** Upper-cased gateway provider tag; defaults to "RAZORPAY". */
    val gatewayProvider: String = "RAZORPAY",
    // -- Dynamic surge & peak time schedule --
    /** When true, peak-time surge auto-applies based on [peakTimeSlotsCsv] slots. */
    val peakAutoSurgeEnabled: Boolean = true,
    /** Peak time slots in "HH-HH" 24-hour format. */
    val peakTimeSlotsCsv: String = "",
    /** Multiplier to apply when current time falls within a peak time slot. */
    val peakSurgeMultiplier: Double = 1.35,
    // -- Rider compensation --
    val helperAddonEnabled: Boolean = true,
    val helperFeeInr: Int = 60,
    /** Same-route batch bonus added for the rider. */
    val sameRouteBatchBonusInr: Int = 25,
    // -- Active surge zones --
    val activeSurgeZoneCsv: String = "",
    // -- Enterprise B2B credit & route split --
    /** Master toggle for B2B postpaid/credit limits. */
    val b2bPostpaidEnabled: Boolean = false,
    /** Default credit ceiling (₹) for business accounts. */
    val b2bDefaultCreditLimitInr: Int = 25000,
    /** B2B billing cycle in days. */
    val b2bBillingCycleDays: Int = 30,
    /** Control flag for Razorpay Route payout splitting. */
    val razorpayRouteSplitEnabled: Boolean = false,
    // -- Automated KYC --
    val autoKycApiEnabled: Boolean = false,
    /**
     * Schema version of these flags.
     * @see CURRENT_FLAGS_SCHEMA_VERSION
     */
    val flagsSchemaVersion: Int = CURRENT_FLAGS_SCHEMA_VERSION,
    val updatedAtEpochMs: Long = 0L,
) {
    /** Rider's effective share percent derived from platform commission (range 60–100). */
    val riderSharePercent: Int
        get() = (100 - platformCommissionPercent.coerceIn(0, 40)).coerceIn(60, 100)

    /**
     * Returns true if the given hour falls within a configured peak-time slot.
     */
    fun isCurrentHourInPeakWindow(hourOfDay24: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)): Boolean {
        if (!peakAutoSurgeEnabled) return false
        val slots = peakTimeSlotsCsv.split(',')
            .map { it.trim() }
            .filter { it.contains('-') }
        return slots.any { range ->
            val parts = range.split('-')
            val start = parts.getOrNull(0)?.trim()?.toIntOrNull()
            val end = parts.getOrNull(1)?.trim()?.toIntOrNull()
            if (start == null || end == null) false
            else hourOfDay24 >= start && hourOfDay24 < end
        }
    }

    /**
     * Larger of the manual surge multiplier and the peak-time multiplier, each clamped to 1.0–3.0.
     */
    fun effectiveSurgeMultiplier(): Double {
        val manual = if (surgePricingEnabled) surgeMultiplier.coerceIn(1.0, 3.0) else 1.0
        val peak = if (isCurrentHourInPeakWindow()) peakSurgeMultiplier.coerceIn(1.0, 3.0) else 1.0
        return max(manual, peak)
    }

    /**
     * Returns whether a given 6-digit PIN code is within the serviceable coverage area.
     *
     * Logic:
     * - If [serviceablePinCodesCsv] is blank → ALL PIN codes are allowed (no coverage restriction).
     * - If [serviceablePinCodesCsv] has value → only the listed codes are allowed.
     */
    fun isPinCodeAllowed(pinCode: String): Boolean {
        val raw = serviceablePinCodesCsv.trim()
        if (raw.isEmpty()) return true // No restriction configured — allow everything
        val allowed = raw.split(',')
            .map { it.filter(Char::isDigit).trim() }
            .filter { it.length == 6 }
            .toSet()
        if (allowed.isEmpty()) return true // No valid 6-digit entries — treat as unrestricted
        val cleanPin = pinCode.filter(Char::isDigit).trim()
        return cleanPin in allowed
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("scheduledDeliveryEnabled", scheduledDeliveryEnabled)
        put("multiDropEnabled", multiDropEnabled)
        put("surgePricingEnabled", surgePricingEnabled)
        put("surgeMultiplier", surgeMultiplier)
        put("parcelInsuranceEnabled", parcelInsuranceEnabled)
        put("insuranceFeeInr", insuranceFeeInr)
        put("referralWalletEnabled", referralWalletEnabled)
        put("referralBonusInr", referralBonusInr)
        put("codEnabled", codEnabled)
        put("maxCodLimitInr", maxCodLimitInr)
        put("platformCommissionPercent", platformCommissionPercent)
        put("maintenanceBannerEnabled", maintenanceBannerEnabled)
        put("maintenanceMessage", maintenanceMessage)
        put("serviceablePinCodesCsv", serviceablePinCodesCsv)
        put("riderTargetMissionEnabled", riderTargetMissionEnabled)
        put("riderMissionTargetOrders", riderMissionTargetOrders)
        put("riderMissionBonusInr", riderMissionBonusInr)
        put("adminBroadcastMessage", adminBroadcastMessage)
        put("adminBroadcastTarget", adminBroadcastTarget)
        put("adminBroadcastEpochMs", adminBroadcastEpochMs)
        put("adminSecurityPin", adminSecurityPin)
        put("waitTimeAndCancelRuleEnabled", waitTimeAndCancelRuleEnabled)
        put("freeWaitMinutes", freeWaitMinutes)
        put("waitFeePerMinuteInr", waitFeePerMinuteInr)
        put("cancellationPenaltyInr", cancellationPenaltyInr)
        put("liveGatewayModeEnabled", liveGatewayModeEnabled)
        put("gatewayProvider", gatewayProvider)
        put("peakAutoSurgeEnabled", peakAutoSurgeEnabled)
        put("peakTimeSlotsCsv", peakTimeSlotsCsv)
        put("peakSurgeMultiplier", peakSurgeMultiplier)
        put("helperAddonEnabled", helperAddonEnabled)
        put("helperFeeInr", helperFeeInr)
        put("sameRouteBatchBonusInr", sameRouteBatchBonusInr)
        put("activeSurgeZoneCsv", activeSurgeZoneCsv)
        put("b2bPostpaidEnabled", b2bPostpaidEnabled)
        put("b2bDefaultCreditLimitInr", b2bDefaultCreditLimitInr)
        put("b2bBillingCycleDays", b2bBillingCycleDays)
        put("razorpayRouteSplitEnabled", razorpayRouteSplitEnabled)
        put("autoKycApiEnabled", autoKycApiEnabled)
        put("flagsSchemaVersion", flagsSchemaVersion)
        put("updatedAtEpochMs", updatedAtEpochMs)
    }

    companion object {
        /** Schema version stamped on flags parsed by [fromJson]. */
        const val CURRENT_FLAGS_SCHEMA_VERSION = 3

        fun fromJson(obj: JSONObject): AdminRemoteFeatureFlags {
            // schemaVer: default=1 if missing. Older schemas ignore stored values of
            // newer flags and use fixed defaults instead.
            val schemaVer       = obj.optInt("flagsSchemaVersion", 1)
            val isV1Compat      = schemaVer < 2
            val isV2Compat      = schemaVer < 3

            val scheduledEnabled = if (isV1Compat) true else obj.optBoolean("scheduledDeliveryEnabled", true)
            val multiDropOn     = if (isV1Compat) true else obj.optBoolean("multiDropEnabled", true)
            val surgeOn         = obj.optBoolean("surgePricingEnabled", false)
            val surgeMax        = obj.optDouble("surgeMultiplier", 1.25).coerceIn(1.0, 3.0)
            val insuranceOn     = if (isV1Compat) true else obj.optBoolean("parcelInsuranceEnabled", true)
            val insuranceFee    = obj.optInt("insuranceFeeInr", 15).coerceIn(5, 200)
            val referralOn      = if (isV1Compat) true else obj.optBoolean("referralWalletEnabled", true)
            val referralBonus   = obj.optInt("referralBonusInr", 50).coerceIn(10, 500)
            val codEnabled      = obj.optBoolean("codEnabled", true)
            val maxCodLimit     = obj.optInt("maxCodLimitInr", 2000).coerceIn(100, 50000)
            val commission      = obj.optInt("platformCommissionPercent", 20).coerceIn(0, 40)
            val maintenance     = obj.optBoolean("maintenanceBannerEnabled", false)
            val message         = obj.optString("maintenanceMessage", "")
            val pinCodes        = obj.optString("serviceablePinCodesCsv", "")
            val riderMisson     = obj.optBoolean("riderTargetMissionEnabled", false)
            val missionTarget   = obj.optInt("riderMissionTargetOrders", 5).coerceIn(1, 50)
            val missionBonus    = obj.optInt("riderMissionBonusInr", 150).coerceIn(20, 2000)
            val broadcast       = obj.optString("adminBroadcastMessage", "")
            val bTarget         = obj.optString("adminBroadcastTarget", "ALL").uppercase()
                .ifBlank { "ALL" }
            val bEpoch          = obj.optLong("adminBroadcastEpochMs", 0L)
            val adminPin        = obj.optString("adminSecurityPin", "").filter(Char::isDigit).take(4)

            val waitCancelRule   = if (isV1Compat) true else obj.optBoolean("waitTimeAndCancelRuleEnabled", true)
            val freeWaitMins     = obj.optInt("freeWaitMinutes", 5).coerceIn(1, 20)
            val waitFeePerMin    = obj.optInt("waitFeePerMinuteInr", 5).coerceIn(1, 50)
            val cancelPenalty    = obj.optInt("cancellationPenaltyInr", 30).coerceIn(0, 200)
            val liveGw           = obj.optBoolean("liveGatewayModeEnabled", false)
            val gwProvider       = obj.optString("gatewayProvider", "RAZORPAY").uppercase().ifBlank { "RAZORPAY" }

            val peakAutoSurge    = if (isV1Compat) true else obj.optBoolean("peakAutoSurgeEnabled", true)
            val peakTimeSlots    = obj.optString("peakTimeSlotsCsv", "")
            val peakMult         = obj.optDouble("peakSurgeMultiplier", 1.35).coerceIn(1.0, 3.0)
            val helperOn         = obj.optBoolean("helperAddonEnabled", true)
            val helperFee        = obj.optInt("helperFeeInr", 60).coerceIn(20, 300)
            val batchBonus       = obj.optInt("sameRouteBatchBonusInr", 25).coerceIn(10, 200)
            val activeZone       = obj.optString("activeSurgeZoneCsv", "")

            // Flags read only from schema v3 documents; older documents get false
            val b2bPostpaid      = if (isV2Compat) false else obj.optBoolean("b2bPostpaidEnabled", false)
            val b2bLimit         = obj.optInt("b2bDefaultCreditLimitInr", 25000).coerceIn(5000, 500000)
            val b2bCycle         = obj.optInt("b2bBillingCycleDays", 30).coerceIn(7, 45)
            val routeSplit       = if (isV2Compat) false else obj.optBoolean("razorpayRouteSplitEnabled", false)
            val autoKyc          = if (isV2Compat) false else obj.optBoolean("autoKycApiEnabled", false)

            val updatedMs        = obj.optLong("updatedAtEpochMs", 0L)

            return AdminRemoteFeatureFlags(
                scheduledDeliveryEnabled = scheduledEnabled,
                multiDropEnabled = multiDropOn,
                surgePricingEnabled = surgeOn,
                surgeMultiplier = surgeMax,
                parcelInsuranceEnabled = insuranceOn,
                insuranceFeeInr = insuranceFee,
                referralWalletEnabled = referralOn,
                referralBonusInr = referralBonus,
                codEnabled = codEnabled,
                maxCodLimitInr = maxCodLimit,
                platformCommissionPercent = commission,
                maintenanceBannerEnabled = maintenance,
                maintenanceMessage = message,
                serviceablePinCodesCsv = pinCodes,
                riderTargetMissionEnabled = riderMisson,
                riderMissionTargetOrders = missionTarget,
                riderMissionBonusInr = missionBonus,
                adminBroadcastMessage = broadcast,
                adminBroadcastTarget = bTarget,
                adminBroadcastEpochMs = bEpoch,
                adminSecurityPin = adminPin,
                waitTimeAndCancelRuleEnabled = waitCancelRule,
                freeWaitMinutes = freeWaitMins,
                waitFeePerMinuteInr = waitFeePerMin,
                cancellationPenaltyInr = cancelPenalty,
                liveGatewayModeEnabled = liveGw,
                gatewayProvider = gwProvider,
                peakAutoSurgeEnabled = peakAutoSurge,
                peakTimeSlotsCsv = peakTimeSlots,
                peakSurgeMultiplier = peakMult,
                helperAddonEnabled = helperOn,
                helperFeeInr = helperFee,
                sameRouteBatchBonusInr = batchBonus,
                activeSurgeZoneCsv = activeZone,
                b2bPostpaidEnabled = b2bPostpaid,
                b2bDefaultCreditLimitInr = b2bLimit,
                b2bBillingCycleDays = b2bCycle,
                razorpayRouteSplitEnabled = routeSplit,
                autoKycApiEnabled = autoKyc,
                flagsSchemaVersion = CURRENT_FLAGS_SCHEMA_VERSION,
                updatedAtEpochMs = updatedMs,
            )
        }
    }
}
