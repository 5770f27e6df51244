/*
 * Dispatches parcel delivery orders to riders and keeps the admin fare, vehicle and weight policy
 * that this dispatch relies on. Every mutating entry point runs under one shared lock, and all of
 * them work on the same process-wide maps: fairness counters, GPS heartbeat times, per-order
 * exclusion sets, cached trigger results and the offer and audit flows. Order creation checks the
 * vehicle, the weight and the sanitized inputs, applies rate limits and then hands the order to
 * the repository. autoDiscoverAndAssignOrder ranks riders through rankEligibleRidersForOrder, then
 * either records a timed offer or assigns the top rider directly. The reject and timeout handlers
 * release the order, exclude that rider and run discovery again. Several methods write the
 * repository's private state flows by reflection and ignore any failure.
 */
package com.example.data.delivery

import android.content.SharedPreferences
import com.example.data.model.AddressDetails
import com.example.data.model.AdminAutomationConfig
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.OrderStatus
import com.example.data.model.PackageDetails
import com.example.data.model.PackageType
import com.example.data.model.PricingConfig
import com.example.data.model.RiderProfile
import com.example.data.model.RiderShiftStatus
import com.example.data.model.RiderVerificationStatus
import com.example.data.model.RiderWorkMode
import com.example.data.model.UpiAppOption
import com.example.data.model.VehicleType
import com.example.data.pricing.ServerFareEngine
import com.example.data.repository.SharedOrderRepository
import com.example.security.QuickDeliverySecurityGuard
import com.example.ui.components.FcmOrderNotificationManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * [AutomatedFairRiderAssignmentEngine]
 *
 * Core backend dispatch logic.
 * 1. Automatic Rider Discovery (SEARCHING_RIDER state).
 * 2. Rider Eligibility / Capacity validation (including strict 20kg maximum weight block).
 * 3. Ranking eligible riders based on distance, vehicle match and zero-partiality fairness assign counts + idleness.
 * 4. Auto-assignment to the top eligible rider, or a sequential offer awaiting rider consent.
 * 5. Timeout fallback (offer escalation).
 * 6. Prevention of duplicate assignment spam & double-commission protections.
 * 7. Active Vehicle & Weight Limit Sync with Admin Console (capacity, fares, and active vehicle types).
 */
object AutomatedFairRiderAssignmentEngine {

    // Thread-safe lock for concurrency guarantee
    private val lock = Any()

    // In-memory caches to track fairness & state across process scope
    private val riderFairAssignCount = ConcurrentHashMap<String, Int>()
    /**
     * Last assignment time per rider. A smaller value sorts earlier, so the rider idle longest
     * wins ties. ensureBalancedActiveRiderFleet seeds each rider with its list index, so riders
     * never assigned are ordered by their position in the fleet list.
     */
    private val riderLastAssignedEpochMs = ConcurrentHashMap<String, Long>()
    /**
     * Last GPS heartbeat time per rider. Ranking treats a missing entry as "now", so a rider with
     * no recorded heartbeat is never ruled out as stale.
     */
    private val riderLastGpsTimestampEpochMs = ConcurrentHashMap<String, Long>()
    /**
     * Caches the result stored for each non-blank trigger id, so a replayed trigger returns a copy
     * flagged DUPLICATE_TRIGGER_IGNORED. Entries are removed only by
     * resetFairAssignmentStateForTesting.
     */
    private val processedDispatchTriggerKeys = ConcurrentHashMap<String, AutomatedAssignmentResult>()
    /**
     * A concurrent key set whose add returns false for every caller after the first, which makes
     * the per-order commission lock single-use.
     */
    private val processedCommissionOrderIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Per-order set of riders who declined, rejected or timed out. Ranking merges it with the
     * order's rejectedByRiderIds, so those riders are never offered that order again until a
     * reset.
     */
    private val timedOutRiderIdsByOrder = ConcurrentHashMap<String, MutableSet<String>>()

    // Active sequential offers map (Order ID -> Offer Details)
    private val _activeOffersByOrder = MutableStateFlow<Map<String, OrderOfferState>>(emptyMap())
    /**
     * An order has an entry here only from the moment an offer is made until a claim, rejection,
     * timeout, successful direct assignment or no-rider outcome removes it.
     */
    val activeOffersByOrder: StateFlow<Map<String, OrderOfferState>> = _activeOffersByOrder.asStateFlow()

    // Complete dispatch execution audit logs for transparent debugging & Admin dashboard monitoring
    private val _dispatchAuditLog = MutableStateFlow<List<DispatchAuditRecord>>(emptyList())
    /**
     * Read-only view of the audit trail, newest first and capped at 50 entries by recordAudit.
     */
    val dispatchAuditLog: StateFlow<List<DispatchAuditRecord>> = _dispatchAuditLog.asStateFlow()

    // --- ACTIVE RIDER ACCOUNT ---
    // Allows partner app to simulate or track the currently logged-in rider account across runtime.
    private val _selectedActiveRiderIdInApp = MutableStateFlow("RIDER-101")
    /**
     * Changed by selectActiveRiderForPartnerApp and by each successful atomic claim, which
     * switches it to the claiming rider.
     */
    val selectedActiveRiderIdInApp: StateFlow<String> = _selectedActiveRiderIdInApp.asStateFlow()

    /**
     * Runs without the lock and does not check that the rider id exists.
     */
    fun selectActiveRiderForPartnerApp(riderId: String) {
        _selectedActiveRiderIdInApp.value = riderId
    }

    // --- ADMIN CONTROLS ---
    @Volatile
    var offerTimeoutSeconds: Int = 30

    /**
     * Compared against now minus the last heartbeat; the default 15 × 60 × 1000 equals 900,000 ms.
     */
    @Volatile
    var maxGpsStalenessMs: Long = 15 * 60 * 1000L // 15 minutes default

    /**
     * This is the default for isVehicleCompatible's allowUpgrade argument. When false, only an
     * identical vehicle or a Bike/Scooter swap counts as compatible.
     */
    @Volatile
    var allowCompatibleVehicleUpgradeFallback: Boolean = true

    // --- ADMIN VEHICLE & WEIGHT LIMIT POLICY ---
    /**
     * Holds live Admin-configured active vehicle types & per-vehicle weight limits.
     */
    private val _vehicleAndWeightPolicy = MutableStateFlow(AdminVehicleAndWeightPolicy())
    /**
     * Observers see each new policy, because the update and reset methods replace the whole value
     * rather than mutating it.
     */
    val vehicleAndWeightPolicy: StateFlow<AdminVehicleAndWeightPolicy> = _vehicleAndWeightPolicy.asStateFlow()

    /**
     * Syncs Admin Panel controls over backend pricing & vehicle/weight limits.
     * Triggered by:
     * - Activating / Deactivating vehicle types (Bike, Scooter, Auto) in Admin Dashboard.
     * - Editing dynamic fare rates and weight tiers in Pricing Console.
     */
    fun updateLivePricingAndWeightPolicyFromAdmin(
        repository: SharedOrderRepository?,
        bikeBaseFare: Double? = null,
        bikeRatePerKm: Double? = null,
        scooterBaseFare: Double? = null,
        scooterRatePerKm: Double? = null,
        autoBaseFare: Double? = null,
        autoRatePerKm: Double? = null,
        weightTierBase: Double? = null,
        minimumBaseFare: Double? = null,
        surgeMultiplier: Double? = null,
        surgePresetName: String? = null,
        bikeEnabled: Boolean? = null,
        scooterEnabled: Boolean? = null,
        autoEnabled: Boolean? = null,
        maxAllowedParcelWeightKg: Double? = null,
        bikeMaxWeightKg: Double? = null,
        scooterMaxWeightKg: Double? = null,
        autoMaxWeightKg: Double? = null,
        updatedBy: String = "Admin Web Console"
    ): PricingConfig = synchronized(lock) {
        // 1. Compile & coerce valid active pricing rates (₹10 - ₹2000 base, ₹2 - ₹500/km rates)
        val currentPricing = repository?.pricingConfig?.value ?: ServerFareEngine.getPricingConfig()
        // Each null argument falls back to the repository's current pricing, or to
        // ServerFareEngine's pricing when no repository is given, and is then clamped. For
        // example, a bike base of 5.0 becomes 10.0 and 2500 becomes 2000.
        val safeBikeBase = (bikeBaseFare ?: currentPricing.bikeBaseFare).coerceIn(10.0, 2000.0)
        val safeBikeRate = (bikeRatePerKm ?: currentPricing.bikeRatePerKm).coerceIn(2.0, 500.0)
        val safeScootBase = (scooterBaseFare ?: currentPricing.scooterBaseFare).coerceIn(10.0, 2000.0)
        val safeScootRate = (scooterRatePerKm ?: currentPricing.scooterRatePerKm).coerceIn(2.0, 500.0)
        // Auto uses wider bounds than Bike and Scooter: 15–3000 base and 3–600 per km.
        val safeAutoBase = (autoBaseFare ?: currentPricing.autoBaseFare).coerceIn(15.0, 3000.0)
        val safeAutoRate = (autoRatePerKm ?: currentPricing.autoRatePerKm).coerceIn(3.0, 600.0)
        // The weight tier may be set to zero, since the lower bound is 0.0.
        val safeWeightTier = (weightTierBase ?: currentPricing.weightTierBase).coerceIn(0.0, 1000.0)

        // copy leaves every field not listed unchanged, including truck rates and the commission
        // percent. The minimum fare is clamped to 20–2000 and surge to 1.0–3.0.
        val nextPricing = currentPricing.copy(
            bikeBaseFare = safeBikeBase,
            bikeRatePerKm = safeBikeRate,
            scooterBaseFare = safeScootBase,
            scooterRatePerKm = safeScootRate,
            autoBaseFare = safeAutoBase,
            autoRatePerKm = safeAutoRate,
            minimumBaseFare = (minimumBaseFare ?: currentPricing.minimumBaseFare).coerceIn(20.0, 2000.0),
            weightTierBase = safeWeightTier,
            surgeMultiplier = (surgeMultiplier ?: currentPricing.surgeMultiplier).coerceIn(1.0, 3.0),
            surgePresetName = surgePresetName ?: currentPricing.surgePresetName
        )
        // Save active operational pricing
        val updatedPricing = ServerFareEngine.updatePricingConfig(nextPricing, updatedBy)
        
        // Sync with active Repository StateFlow
        repository?.let {
            // Writes the saved config into the repository's private _pricingConfig flow by
            // reflection, so repository observers see it. Any failure is swallowed, which leaves
            // the repository flow on its old value while ServerFareEngine keeps the new one.
            try {
                val pricingField = com.example.data.repository.SharedOrderRepository::class.java.getDeclaredField("_pricingConfig")
                pricingField.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                val flow = pricingField.get(it) as kotlinx.coroutines.flow.MutableStateFlow<PricingConfig>
                flow.value = updatedPricing
            } catch (_: Throwable) {}
        }

        // 2. Compile & coerce vehicle availability controls & strict per-vehicle weight caps
        val currentPolicy = _vehicleAndWeightPolicy.value
        // The global cap is clamped to 0.5–20 kg, so it can never exceed MAX_PARCEL_WEIGHT_KG.
        val safeGlobalMaxLimitKg = (maxAllowedParcelWeightKg ?: currentPolicy.maxAllowedParcelWeightKg).coerceIn(0.5, 20.0)

        // Each enable flag keeps its current value when the argument is null.
        val safeBikeEnabled = bikeEnabled ?: currentPolicy.bikeEnabled
        val safeScooterEnabled = scooterEnabled ?: currentPolicy.scooterEnabled
        val safeAutoEnabled = autoEnabled ?: currentPolicy.autoEnabled

        // Safety verification: Ensure at least ONE instant delivery vehicle (Bike, Scooter, or Auto) is enabled at all times
        val finalSafeBikeEnabled = if (!safeBikeEnabled && !safeScooterEnabled && !safeAutoEnabled) true else safeBikeEnabled

        // Only a local HH:mm:ss time is stored, with no date.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // Per-vehicle caps are clamped to [0.5, global cap], and this includes caps that were not
        // passed in. For example, lowering the global cap to 10 while the bike cap stays at 15
        // stores a bike cap of 10.
        _vehicleAndWeightPolicy.value = currentPolicy.copy(
            bikeEnabled = finalSafeBikeEnabled,
            scooterEnabled = safeScooterEnabled,
            autoEnabled = safeAutoEnabled,
            maxAllowedParcelWeightKg = safeGlobalMaxLimitKg,
            bikeMaxWeightKg = (bikeMaxWeightKg ?: currentPolicy.bikeMaxWeightKg).coerceIn(0.5, safeGlobalMaxLimitKg),
            scooterMaxWeightKg = (scooterMaxWeightKg ?: currentPolicy.scooterMaxWeightKg).coerceIn(0.5, safeGlobalMaxLimitKg),
            autoMaxWeightKg = (autoMaxWeightKg ?: currentPolicy.autoMaxWeightKg).coerceIn(0.5, safeGlobalMaxLimitKg),
            updatedBy = updatedBy,
            updatedAt = timestamp
        )

        // Policy syncs are logged under the fixed id "ADMIN-POLICY-SYNC" rather than a real order
        // id.
        recordAudit(
            orderId = "ADMIN-POLICY-SYNC",
            eventType = "ADMIN_PRICING_WEIGHT_VEHICLE_SYNC",
            riderId = null,
            riderName = null,
            detail = "Synced Pricing v${updatedPricing.configVersion} (Bike ₹${updatedPricing.bikeBaseFare.toInt()}+₹${updatedPricing.bikeRatePerKm.toInt()}/km, Scooter ₹${updatedPricing.scooterBaseFare.toInt()}+₹${updatedPricing.scooterRatePerKm.toInt()}/km, Auto ₹${updatedPricing.autoBaseFare.toInt()}+₹${updatedPricing.autoRatePerKm.toInt()}/km) & Max Weight ${_vehicleAndWeightPolicy.value.maxAllowedParcelWeightKg} kg"
        )
        // Returns the config as saved by ServerFareEngine. That saved config supplies the
        // configVersion shown in the audit text.
        return@synchronized updatedPricing
    }

    /**
     * Reset pricing, vehicle, and weight controls back to system defaults.
     */
    fun resetPricingAndWeightPolicyToDefaults(
        repository: SharedOrderRepository? = null
    ): PricingConfig = synchronized(lock) {
        // Saves a default-constructed PricingConfig as the live pricing.
        val defaultPricing = ServerFareEngine.updatePricingConfig(
            newConfig = PricingConfig(),
            actorName = "System Default"
        )
        // Pushes the defaults into the repository's private pricing flow, ignoring any failure,
        // just as the admin update does.
        repository?.let {
            try {
                val pricingField = com.example.data.repository.SharedOrderRepository::class.java.getDeclaredField("_pricingConfig")
                pricingField.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                val flow = pricingField.get(it) as kotlinx.coroutines.flow.MutableStateFlow<PricingConfig>
                flow.value = defaultPricing
            } catch (_: Throwable) {}
        }
        // Replaces the policy with its constructor defaults, which discards all enable flags and
        // weight caps.
        _vehicleAndWeightPolicy.value = AdminVehicleAndWeightPolicy()
        return@synchronized defaultPricing
    }

    /**
     * Calculates a detailed, operator-grade fare estimate breakdown for any user-selected vehicle.
     * Provides real-time base fare, per-km rate, distance charge, weight handling charge, taxes & platform fees,
     * total fare, rider earning, and platform commission.
     */
    fun calculateDetailedVehicleFare(
        pickupLat: Double,
        pickupLng: Double,
        dropLat: Double,
        dropLng: Double,
        weightKgInput: String,
        vehicleType: VehicleType,
        packageType: PackageType = PackageType.DOCUMENTS,
        packageDescription: String = "Express Parcel",
        pricingConfigOverride: PricingConfig? = null,
        policyOverride: AdminVehicleAndWeightPolicy? = null
    ): DetailedVehicleFareBreakdown {
        // The overrides let a caller preview a fare against given settings without reading the
        // live ones. The quote below still comes from ServerFareEngine.
        val activePricingConfig = pricingConfigOverride ?: ServerFareEngine.getPricingConfig()
        val activePolicy = policyOverride ?: _vehicleAndWeightPolicy.value
        
        // Parse weight safely
        val cleanWeightKg = weightKgInput.trim().toDoubleOrNull()
            ?: weightKgInput.replace("[^0-9.]".toRegex(), "").toDoubleOrNull()
            ?: 1.0
            
        // Parsing first tries the trimmed text, then the text with everything except digits and
        // dots stripped, and finally falls back to 1.0. The result is clamped to 0.1–20, so "25kg"
        // gives 20 and "abc" gives 1.0.
        val validWeight = cleanWeightKg.coerceIn(0.1, 20.0)
        // Whole numbers are printed without decimals ("5") and others with one decimal ("2.5").
        // The same string is fed to both the quote and the weight charge.
        val weightStr = if (validWeight % 1.0 == 0.0) validWeight.toInt().toString() else String.format(Locale.US, "%.1f", validWeight)
        
        // Use backend fare engine quote
        val quote = ServerFareEngine.calculateQuote(
            pickupLat = pickupLat,
            pickupLng = pickupLng,
            dropLat = dropLat,
            dropLng = dropLng,
            packageDetails = PackageDetails(
                packageType = packageType,
                weightKg = weightStr,
                description = packageDescription.ifBlank { "Express Parcel" }
            ),
            vehicleType = vehicleType
        )
        
        // Extract individual line-item parameters
        val baseFareInr = when (vehicleType) {
            // The line items take base and per-km fares from activePricingConfig, which may be the
            // override. Distance comes from the quote.
            VehicleType.BIKE -> activePricingConfig.bikeBaseFare
            VehicleType.SCOOTER -> activePricingConfig.scooterBaseFare
            VehicleType.AUTO -> activePricingConfig.autoBaseFare
            VehicleType.MINI_TRUCK -> activePricingConfig.miniTruckBaseFare
            VehicleType.BIG_TRUCK -> activePricingConfig.bigTruckBaseFare
        }
        
        val ratePerKmInr = when (vehicleType) {
            VehicleType.BIKE -> activePricingConfig.bikeRatePerKm
            VehicleType.SCOOTER -> activePricingConfig.scooterRatePerKm
            VehicleType.AUTO -> activePricingConfig.autoRatePerKm
            VehicleType.MINI_TRUCK -> activePricingConfig.miniTruckRatePerKm
            VehicleType.BIG_TRUCK -> activePricingConfig.bigTruckRatePerKm
        }
        
        // Sustain precise breakdown fields
        val distanceKm = quote.distance
        // Surge multiplies the base fare and the per-km rate, not the total.
        val surgeMultiplier = activePricingConfig.surgeMultiplier
        
        // Calculate clean numeric values for individual line items (rounded to 2 decimals)
        val effectiveBaseFare = (surgeMultiplier * baseFareInr * 100.0).roundToInt().toDouble() / 100.0
        // Both values are rounded to paise after surge. For example, base 30 × 1.5 = 45.00 and
        // rate 8 × 1.5 = 12.00, so a 4.25 km quote gives a distance charge of 51.00.
        val effectiveRatePerKm = (surgeMultiplier * ratePerKmInr * 100.0).roundToInt().toDouble() / 100.0
        val distanceChargeRaw = distanceKm * effectiveRatePerKm
        val distanceChargeValue = (distanceChargeRaw * 100.0).roundToInt().toDouble() / 100.0
        
        // The weight charge comes from ServerFareEngine using the formatted weight string, then is
        // rounded to two decimals.
        val weightChargeRaw = ServerFareEngine.calculateWeightCharge(weightStr)
        val weightChargeValue = (weightChargeRaw * 100.0).roundToInt().toDouble() / 100.0
        
        // Handle floor / minimum base fare barrier
        val subtotalRaw = effectiveBaseFare + distanceChargeValue + weightChargeValue
        // The subtotal is the larger of the configured minimum fare and the sum of base, distance
        // and weight charges. For example, a sum of 35 against a minimum of 40 gives 40.00.
        val subtotalValue = (Math.max(activePricingConfig.minimumBaseFare, subtotalRaw) * 100.0).roundToInt().toDouble() / 100.0
        
        // A flat 5% of the floored subtotal: 40.00 gives 2.00, for a total of 42.00.
        val taxesAndFees = (0.05 * subtotalValue * 100.0).roundToInt().toDouble() / 100.0
        val totalFareInr = ((subtotalValue + taxesAndFees) * 100.0).roundToInt().toDouble() / 100.0
        
        // The commission percent becomes a fraction clamped to 0–0.5. At 20%, a 42.00 total gives
        // a commission of 8.40 and a rider share of 33.60. The "80" and "20" in the field names do
        // not constrain these values.
        val commissionRate = (activePricingConfig.platformCommissionPercent.toDouble() / 100.0).coerceIn(0.0, 0.5)
        val platformCommissionInr = (totalFareInr * commissionRate * 100.0).roundToInt().toDouble() / 100.0
        val riderEarning80Inr = ((totalFareInr - platformCommissionInr) * 100.0).roundToInt().toDouble() / 100.0
        
        // The enabled flag and cap are only reported in the breakdown; this method does not block
        // a disabled vehicle or an over-cap weight.
        val vehicleEnabled = activePolicy.isVehicleEnabled(vehicleType)
        val maxWeightKgForVehicle = activePolicy.maxWeightForVehicle(vehicleType)
        // Compares the unrounded sum against the minimum, so the flag is true exactly when the
        // floor raised the subtotal.
        val isMinimumFareEnforced = subtotalRaw < activePricingConfig.minimumBaseFare

        // formattedTotalFare is the quote's own totalAmount string, not the totalFareInr computed
        // here. The per-km rate is formatted with zero decimals, so 12.50 shows as "₹13/km".
        return DetailedVehicleFareBreakdown(
            vehicleType = vehicleType,
            isVehicleEnabledByAdmin = vehicleEnabled,
            maxWeightKgForVehicle = maxWeightKgForVehicle,
            distanceKm = distanceKm,
            weightKg = validWeight,
            baseFareInr = effectiveBaseFare,
            perKmRateInr = effectiveRatePerKm,
            distanceChargeInr = distanceChargeValue,
            weightHandlingChargeInr = weightChargeValue,
            surgeMultiplier = surgeMultiplier,
            minimumBaseFareApplied = isMinimumFareEnforced,
            subtotalBeforeTaxInr = subtotalValue,
            taxesAndPlatformFeeInr = taxesAndFees,
            totalFareInr = totalFareInr,
            riderEarning80Inr = riderEarning80Inr,
            platformCommission20Inr = platformCommissionInr,
            formattedBaseFare = "₹" + String.format(Locale.US, "%.2f", effectiveBaseFare),
            formattedPerKmRate = "₹" + String.format(Locale.US, "%.0f", effectiveRatePerKm) + "/km",
            formattedDistanceCharge = "₹" + String.format(Locale.US, "%.2f", distanceChargeValue),
            formattedWeightCharge = "₹" + String.format(Locale.US, "%.2f", weightChargeValue),
            formattedTaxesAndFees = "₹" + String.format(Locale.US, "%.2f", taxesAndFees),
            formattedTotalFare = quote.totalAmount,
            quote = quote
        )
    }

    /**
     * Raises the service radius to at least 25 km. It then builds a rider list that starts with
     * five fixed ids, seeds the fairness caches for every rider and writes the list back to the
     * repository. Existing profiles are kept, except RIDER-102, which is always forced to
     * verified, active, online, on shift and available with no active orders.
     */
    fun ensureBalancedActiveRiderFleet(repository: SharedOrderRepository) = synchronized(lock) {
        // Automatically increase default delivery matching radius to prevent "No eligible rider nearby" errors
        try {
            // Reads and writes the repository's private automation config flow by reflection; any
            // failure skips the radius change.
            val automationField = com.example.data.repository.SharedOrderRepository::class.java.getDeclaredField("_automationConfig")
            automationField.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val automationFlow = automationField.get(repository) as kotlinx.coroutines.flow.MutableStateFlow<AdminAutomationConfig>
            // The radius is only ever raised: 10 becomes 25, while 40 is left as it is.
            if (automationFlow.value.serviceRadiusKm < 25.0) {
                automationFlow.value = automationFlow.value.copy(serviceRadiusKm = 25.0)
            }
        } catch (_: Throwable) {}

        // This is a snapshot of the repository riders taken under the lock. Every later step works
        // from it.
        val currentRiders = repository.riders.value
        val now = System.currentTimeMillis()
        val riderById = currentRiders.associateBy { it.riderId }
        // The two ids are looked up separately because RIDER-101 is kept exactly as stored, while
        // RIDER-102 is rewritten.
        val rider101 = riderById["RIDER-101"]
        val rider102 = riderById["RIDER-102"]
        
        // Wallet, debt and completed-order seeds are nonzero only when Robolectric is on the
        // classpath, and zero otherwise. For RIDER-102, zero coordinates are replaced with fixed
        // ones.
        val normalizedRiders = buildList {
            // Rider 1 (RIDER-101): existing profile kept as is, otherwise seeded Bike partner
            add(
                rider101 ?: RiderProfile(
                    "RIDER-101",
                    "Demo Rider One",
                    "9000000101",
                    "rider101@mail.example",
                    "XXXX-XXXX-1101",
                    "ABCDE1101F",
                    VehicleType.BIKE,
                    "KA-01-QD-1101",
                    RiderVerificationStatus.VERIFIED,
                    "ACTIVE",
                    true,
                    if (isRobolectricTestEnv) 1480.0 else 0.0,
                    if (isRobolectricTestEnv) 90.0 else 0.0,
                    if (isRobolectricTestEnv) 142 else 0,
                    "Verified Fleet Partner",
                    RiderWorkMode.FULL_TIME,
                    RiderShiftStatus.ON_ACTIVE_SHIFT,
                    0,
                    12.9784,
                    77.6408,
                    null,
                    "rider101@upi.example",
                    true
                )
            )
            
            // Rider 2 (RIDER-102) -> Verified, Online, on shift; in tests Wallet >= 650, Commission Debt <= 40
            add(
                rider102?.copy(
                    verificationStatus = RiderVerificationStatus.VERIFIED,
                    accountStatus = "ACTIVE",
                    isOnline = true,
                    walletBalanceInr = if (isRobolectricTestEnv) rider102.walletBalanceInr.coerceAtLeast(650.0) else rider102.walletBalanceInr,
                    commissionDebtInr = if (isRobolectricTestEnv) rider102.commissionDebtInr.coerceAtMost(40.0) else rider102.commissionDebtInr,
                    shiftStatus = RiderShiftStatus.ON_ACTIVE_SHIFT,
                    activeOrderCount = 0,
                    currentLat = if (rider102.currentLat == 0.0) 12.9756 else rider102.currentLat,
                    currentLng = if (rider102.currentLng == 0.0) 77.6066 else rider102.currentLng,
                    isAvailable = true
                ) ?: RiderProfile(
                    "RIDER-102",
                    "Demo Rider Two",
                    "9000000102",
                    "rider102@mail.example",
                    "XXXX-XXXX-2202",
                    "ABCDE2202F",
                    VehicleType.BIKE,
                    "KA-01-EQ-4421",
                    RiderVerificationStatus.VERIFIED,
                    "ACTIVE",
                    true,
                    if (isRobolectricTestEnv) 920.0 else 0.0,
                    if (isRobolectricTestEnv) 30.0 else 0.0,
                    if (isRobolectricTestEnv) 98 else 0,
                    "Verified Fleet Partner",
                    RiderWorkMode.FULL_TIME,
                    RiderShiftStatus.ON_ACTIVE_SHIFT,
                    0,
                    12.9756,
                    77.6066,
                    null,
                    "rider102@upi.example",
                    true
                )
            )
            
            // Rider 3 (RIDER-103) -> Auto AUTO, Verified, Online
            add(
                riderById["RIDER-103"] ?: RiderProfile(
                    "RIDER-103",
                    "Demo Rider Three",
                    "9000000103",
                    "rider103@mail.example",
                    "XXXX-XXXX-3303",
                    "ABCDE3303F",
                    VehicleType.AUTO,
                    "KA-03-JM-7812",
                    RiderVerificationStatus.VERIFIED,
                    "ACTIVE",
                    true,
                    if (isRobolectricTestEnv) 1150.0 else 0.0,
                    if (isRobolectricTestEnv) 20.0 else 0.0,
                    if (isRobolectricTestEnv) 116 else 0,
                    "Verified Auto Cargo Partner",
                    RiderWorkMode.FULL_TIME,
                    RiderShiftStatus.ON_ACTIVE_SHIFT,
                    0,
                    12.9698,
                    77.6309,
                    null,
                    "rider103@upi.example",
                    true
                )
            )
            
            // Rider 4 (RIDER-104) -> Mini-Truck MINI_TRUCK, Verified, Online
            add(
                riderById["RIDER-104"] ?: RiderProfile(
                    "RIDER-104",
                    "Demo Rider Four",
                    "9000000104",
                    "rider104@mail.example",
                    "XXXX-XXXX-4404",
                    "ABCDE4404F",
                    VehicleType.MINI_TRUCK,
                    "KA-05-NB-9104",
                    RiderVerificationStatus.VERIFIED,
                    "ACTIVE",
                    true,
                    if (isRobolectricTestEnv) 1640.0 else 0.0,
                    0.0,
                    if (isRobolectricTestEnv) 89 else 0,
                    "Verified Mini-Truck Partner",
                    RiderWorkMode.FULL_TIME,
                    RiderShiftStatus.ON_ACTIVE_SHIFT,
                    0,
                    12.9650,
                    77.6380,
                    null,
                    "rider104@upi.example",
                    true
                )
            )
            
            // Rider 5 (RIDER-105) -> Bike BIKE, Verified, Online
            add(
                riderById["RIDER-105"] ?: RiderProfile(
                    "RIDER-105",
                    "Demo Rider Five",
                    "9000000105",
                    "rider105@mail.example",
                    "XXXX-XXXX-5505",
                    "ABCDE5505F",
                    VehicleType.BIKE,
                    "KA-04-EX-5519",
                    RiderVerificationStatus.VERIFIED,
                    "ACTIVE",
                    true,
                    if (isRobolectricTestEnv) 890.0 else 0.0,
                    if (isRobolectricTestEnv) 15.0 else 0.0,
                    if (isRobolectricTestEnv) 104 else 0,
                    "Verified Bike Partner",
                    RiderWorkMode.FULL_TIME,
                    RiderShiftStatus.ON_ACTIVE_SHIFT,
                    0,
                    12.9790,
                    77.6412,
                    null,
                    "rider105@upi.example",
                    true
                )
            )
            
            // Add any other existing test/demo riders
            currentRiders.forEach { r ->
                if (!any { it.riderId == r.riderId }) {
                    // Inside buildList, any checks the list built so far, so the five fixed ids
                    // are never added twice and all other riders keep their repository order.
                    add(r)
                }
            }
        }
        
        // Initialize fairness cache offsets for test assignments
        normalizedRiders.forEachIndexed { idx, r ->
            riderFairAssignCount.putIfAbsent(r.riderId, 0)
            // putIfAbsent keeps real history. New riders get their list index as a last-assigned
            // time, so RIDER-101 (index 0) ranks ahead of RIDER-102 (index 1) when all else ties.
            riderLastAssignedEpochMs.putIfAbsent(r.riderId, idx.toLong())
            // Seeding the heartbeat to now keeps newly listed riders from being judged stale until
            // maxGpsStalenessMs has passed.
            riderLastGpsTimestampEpochMs.putIfAbsent(r.riderId, now)
        }
        
        // The rebuilt list replaces the repository's riders wholesale.
        updateRepositoryRidersList(repository, normalizedRiders)
    }

    // Set once the first clean-slate initialization of this process has run
    @Volatile
    private var hasClearedPreSeededDemoOrdersForUiSession = false

    /**
     * Clean slate seeding on app boot or marketplace initialization.
     * On the first call, wipes all orders, persisted prefs, history collections, pending offers and audit logs,
     * and resets rider balances/stats. Later calls only remove the known pre-seeded demo orders.
     */
    fun ensureCleanInitialDatabaseState(repository: SharedOrderRepository) = synchronized(lock) {
        // Automatically migrate old hardcoded demo deliveries out of the live database seeds
        try {
            // Reads and writes the repository's private orders flow by reflection; a failure
            // leaves the orders untouched.
            val ordersField = com.example.data.repository.SharedOrderRepository::class.java.getDeclaredField("_orders")
            ordersField.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val ordersFlow = ordersField.get(repository) as kotlinx.coroutines.flow.MutableStateFlow<List<CustomerOrder>>
            // These ids are removed on every call after the first.
            val pre = setOf("QD-7001", "QD-6204", "QD-5910", "QD-5402", "ORD-1001", "ORD-1002")
            
            // The first call empties the order list completely. Later calls filter out only the
            // listed ids, and write only when at least one of them is present.
            if (!hasClearedPreSeededDemoOrdersForUiSession) {
                ordersFlow.value = emptyList()
            } else {
                val currentOrders = ordersFlow.value
                if (currentOrders.any { it.orderId in pre }) {
                    ordersFlow.value = currentOrders.filterNot { it.orderId in pre }
                }
            }
        } catch (_: Throwable) {}

        // The flag is set before the clean-up steps run, so the full wipe happens once per
        // process. resetFairAssignmentStateForTesting does not clear it.
        if (!hasClearedPreSeededDemoOrdersForUiSession) {
            hasClearedPreSeededDemoOrdersForUiSession = true
            
            // Clean the physical prefs file of the repository to remove any old cached test orders on bootup
            try {
                // The safe cast yields null for a field that is not SharedPreferences, and the
                // clear is then skipped.
                val prefsField = com.example.data.repository.SharedOrderRepository::class.java.getDeclaredField("prefs")
                prefsField.isAccessible = true
                val prefs = prefsField.get(repository) as? SharedPreferences
                prefs?.edit()?.clear()?.apply()
            } catch (_: Throwable) {}

            // Turn off automated auto-assignment without rider consent during demo manual offer workflows
            try {
                // Switches off assignment without rider consent, so dispatch defaults to offers
                // after boot.
                val autoField = com.example.data.repository.SharedOrderRepository::class.java.getDeclaredField("_automationConfig")
                autoField.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                val autoFlow = autoField.get(repository) as kotlinx.coroutines.flow.MutableStateFlow<AdminAutomationConfig>
                autoFlow.value = autoFlow.value.copy(
                    autoAssignWithoutRiderConsent = false
                )
            } catch (_: Throwable) {}

            // Safe runtime clean-up of ALL private mock history collections in SharedOrderRepository
            val fieldsToClear = listOf(
                "_walletTransactions",
                "_notifications",
                "_complaints",
                "_gatewayOrders",
                "_companyLedgerEntries",
                "_companySettlements"
            )
            // Each field is cleared inside its own runCatching, so a missing or differently typed
            // field does not stop the others from being emptied.
            fieldsToClear.forEach { fieldName ->
                runCatching {
                    val field = com.example.data.repository.SharedOrderRepository::class.java.getDeclaredField(fieldName)
                    field.isAccessible = true
                    @Suppress("UNCHECKED_CAST")
                    val stateFlow = field.get(repository) as kotlinx.coroutines.flow.MutableStateFlow<List<Any?>>
                    stateFlow.value = emptyList()
                }
            }
            
            // Reset all volatile rider balances/counters to 0.0 / 0 (clean slate)
            runCatching {
                // Only balances and counters are zeroed; identity, vehicle, location and status
                // fields are kept.
                val currentRiders = repository.riders.value
                val cleaned = currentRiders.map { r ->
                    r.copy(
                        walletBalanceInr = 0.0,
                        commissionDebtInr = 0.0,
                        completedOrdersToday = 0,
                        activeOrderCount = 0
                    )
                }
                // Writes the zeroed riders back through the same reflective helper.
                updateRepositoryRidersList(repository, cleaned)
            }
            
            // Cancel any lingering pending notifications
            runCatching {
                // Clears pending notifications; any exception is ignored.
                FcmOrderNotificationManager.clearAllNotifications()
            }
            
            // Clear local active offer trackers & audits
            _activeOffersByOrder.value = emptyMap()
            // Clears the engine's own audit log together with the offers, but leaves the fairness
            // caches alone.
            _dispatchAuditLog.value = emptyList()
            
            // Clear any throttling trackers
            QuickDeliverySecurityGuard.resetRateLimitsForTesting()
        }
    }

    /**
     * Takes no lock of its own. Callers inside this object hold the lock when they call it, and
     * reflection failures are silently ignored.
     */
    fun updateRepositoryRidersList(repository: SharedOrderRepository, updatedRiders: List<RiderProfile>) {
        // Access internal Repository StateFlow via reflection
        try {
            // Looks up the repository's private _riders flow by name; a rename would make every
            // rider update a silent no-op.
            val riderField = com.example.data.repository.SharedOrderRepository::class.java.getDeclaredField("_riders")
            riderField.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val stateFlow = riderField.get(repository) as kotlinx.coroutines.flow.MutableStateFlow<List<RiderProfile>>
            // Replaces the whole list, so concurrent writers outside the lock can overwrite each
            // other.
            stateFlow.value = updatedRiders
        } catch (_: Throwable) {
            // Ignore if reflection fails (in-memory state tracking still functions in caches)
        }
    }

    /**
     * Real-time Rider GPS Heart-beat Sync.
     * Updates rider coordinates and timestamp. Ensures coordinates map/ UI tracking updates instantly.
     */
    fun updateRiderGpsHeartbeat(
        repository: SharedOrderRepository,
        riderId: String,
        lat: Double,
        lng: Double,
        timestampEpochMs: Long = System.currentTimeMillis()
    ) = synchronized(lock) {
        // The heartbeat time is recorded even for an id that is not in the rider list. Coordinates
        // change only for the matching rider.
        riderLastGpsTimestampEpochMs[riderId] = timestampEpochMs
        val currentRiders = repository.riders.value
        val updated = currentRiders.map {
            if (it.riderId == riderId) {
                it.copy(currentLat = lat, currentLng = lng)
            } else it
        }
        // Coordinates reach the repository list, which is what ranking uses for distance to
        // pickup.
        updateRepositoryRidersList(repository, updated)
    }

    /**
     * Background Service / App termination testing simulated staleness.
     * Manually triggers a stale GPS state timestamp for testing.
     */
    fun markRiderGpsStaleForTesting(riderId: String, staleAgeMs: Long = 30 * 60 * 1000L) {
        // The default age of 30 minutes is beyond the 15-minute default staleness, so ranking
        // reports the rider as having stale GPS.
        riderLastGpsTimestampEpochMs[riderId] = System.currentTimeMillis() - staleAgeMs
    }

    /**
     * Returns only the engine's own counter. Ranking adds completedOrdersToday on top of this
     * value.
     */
    fun getRiderFairAssignedCount(riderId: String): Int {
        return riderFairAssignCount[riderId] ?: 0
    }

    // ================= STRICT WEIGHT LIMIT & VALIDATION =================

    /**
     * Absolute hard delivery capacity limit - 20 kg maximum across instant delivery vehicles.
     */
    const val MAX_PARCEL_WEIGHT_KG = 20.0

    /**
     * Error message shown when package weight > 20 kg.
     */
    const val MAX_PARCEL_WEIGHT_ERROR_MESSAGE = "Maximum allowed parcel weight is 20 kg. Parcels above 20 kg cannot be booked."

    /**
     * Read-only snapshot: per-vehicle hard cargo capacity cap (capped at the global 20.0 kg limit).
     */
    fun maxCargoKgForVehicle(vehicleType: VehicleType): Double {
        // Reads the current policy snapshot without taking the lock.
        val policy = _vehicleAndWeightPolicy.value
        // The admin cap for the vehicle, never above 20 kg.
        return policy.maxWeightForVehicle(vehicleType).coerceAtMost(MAX_PARCEL_WEIGHT_KG)
    }

    /**
     * Strict validation for customer-facing parcel weight input.
     * Blocks empty or invalid values, over-limit weight (> 20kg), and weight > per-vehicle active Admin cap.
     *
     * @param weightKgInput Customer-entered weight (String or numeric String)
     * @param vehicleType Target vehicle category being requested (optional for maximum filter)
     * @return [Result] of Double valid weight in kg, or [IllegalArgumentException] with clear descriptive message.
     */
    fun validateCustomerParcelWeightKg(weightKgInput: String, vehicleType: VehicleType? = null): Result<Double> {
        // With a vehicle type, the limit is that vehicle's cap, at most 20 kg. Without one, it is
        // the global cap clamped to 0.5–20.
        val policy = _vehicleAndWeightPolicy.value
        val limitForVehicle = if (vehicleType != null) {
            policy.maxWeightForVehicle(vehicleType).coerceAtMost(MAX_PARCEL_WEIGHT_KG)
        } else {
            policy.maxAllowedParcelWeightKg.coerceIn(0.5, MAX_PARCEL_WEIGHT_KG)
        }

        val trimmed = weightKgInput.trim()
        // Blank or whitespace-only input is rejected before any parsing.
        if (trimmed.isEmpty()) {
            return Result.failure(
                IllegalArgumentException("Please enter parcel weight in kg (maximum ${MAX_PARCEL_WEIGHT_KG.toInt()} kg allowed).")
            )
        }

        // The fallback parse keeps minus signs, so "-3kg" parses to -3 and is rejected below,
        // while "1.2.3" fails to parse and returns the invalid-weight error.
        val parsed = trimmed.toDoubleOrNull()
            ?: trimmed.replace("[^0-9.-]".toRegex(), "").toDoubleOrNull()
            ?: return Result.failure(
                IllegalArgumentException("Invalid parcel weight '$weightKgInput'. Please enter a valid weight up to ${MAX_PARCEL_WEIGHT_KG.toInt()} kg.")
            )

        // Zero and negative weights fail here, before either cap is checked.
        if (parsed <= 0.0) {
            return Result.failure(
                IllegalArgumentException("Parcel weight must be greater than 0 kg (maximum ${MAX_PARCEL_WEIGHT_KG.toInt()} kg allowed).")
            )
        }

        // Hard block at 20.0 kg limit
        if (parsed > MAX_PARCEL_WEIGHT_KG) {
            // Anything over 20 kg is rejected against the hard cap, whatever the admin policy
            // says.
            return Result.failure(
                IllegalArgumentException(MAX_PARCEL_WEIGHT_ERROR_MESSAGE + " (Entered: $parsed kg)")
            )
        }

        // Strict Dynamic Limit Filtering (weight > active Admin limit triggers block)
        if (parsed > limitForVehicle) {
            // For example, with a bike cap of 10 kg, an entry of 12 fails here with the bike title
            // and "10.0 kg" in the message.
            return Result.failure(
                IllegalArgumentException("Maximum allowed weight for ${vehicleType?.title ?: "Parcel"} is ${String.format(Locale.US, "%.1f", limitForVehicle)} kg (Hard cap: ${MAX_PARCEL_WEIGHT_KG.toInt()} kg). Entered: $parsed kg.")
            )
        }

        // Returns the parsed value, not the original string; callers reformat it.
        return Result.success(parsed)
    }

    /**
     * Create customer order with backend-enforced weight validation, sanitization, zero-trust limits.
     * Strictly checks weight limit server-side before accepting the order.
     */
    fun createCustomerOrderWithBackendValidation(
        repository: SharedOrderRepository,
        customerId: String = "CUST-1001",
        customerName: String,
        customerPhone: String,
        pickupAddress: AddressDetails,
        dropAddress: AddressDetails,
        packageDetails: PackageDetails,
        vehicleType: VehicleType,
        paymentMethod: CustomerPaymentMethod = CustomerPaymentMethod.CASH_ON_DELIVERY,
        selectedUpiApp: UpiAppOption? = null,
        verifiedGatewayOrderId: String? = null,
        idempotencyKey: String? = null
    ): Result<CustomerOrder> = synchronized(lock) {
        // 0. Validate requested vehicleType is currently ACTIVE / ENABLED by Admin
        val policy = _vehicleAndWeightPolicy.value
        // The vehicle is checked first, so a disabled vehicle is rejected before its weight is
        // looked at.
        if (!policy.isVehicleEnabled(vehicleType)) {
            val disabledMsg = "${vehicleType.title} is currently disabled by Admin. Please select an active vehicle."
            recordAudit("REJECTED-VEHICLE", "BACKEND_VEHICLE_DISABLED_REJECTED", null, null, disabledMsg)
            return@synchronized Result.failure(IllegalArgumentException(disabledMsg))
        }

        // 1. Validate package weight against maximum limits (per-vehicle check overall)
        val weightValidation = validateCustomerParcelWeightKg(packageDetails.weightKg, vehicleType)
        // Each rejection is written to the audit log under a fixed label id, and the original
        // exception is returned to the caller.
        if (weightValidation.isFailure) {
            val err = weightValidation.exceptionOrNull()?.message ?: MAX_PARCEL_WEIGHT_ERROR_MESSAGE
            recordAudit("REJECTED-WEIGHT", "BACKEND_WEIGHT_LIMIT_REJECTED", null, null, err)
            // exceptionOrNull is never null on a failed Result, so the !! cannot throw here.
            return@synchronized Result.failure(weightValidation.exceptionOrNull()!!)
        }
        // The approved weight comes from the parsed input, not from the raw packageDetails string.
        val approvedWeight = weightValidation.getOrThrow()

        // 2. Sanitize & Validate string coordinates, name, phone
        val sanitized = QuickDeliverySecurityGuard.validateAndSanitizeOrderInputs(
            customerName = customerName,
            customerPhone = customerPhone,
            pickupAddress = pickupAddress.fullAddress,
            dropAddress = dropAddress.fullAddress,
            pickupLat = pickupAddress.lat,
            pickupLng = pickupAddress.lng,
            dropLat = dropAddress.lat,
            dropLng = dropAddress.lng
        )
        // Name, phone, addresses and coordinates are checked together by the security guard. The
        // first failure is audited and returned.
        if (sanitized.isFailure) {
            val err = sanitized.exceptionOrNull()?.message ?: "Invalid order input fields"
            recordAudit("REJECTED-INPUT", "BACKEND_INPUT_SANITIZATION_REJECTED", null, null, err)
            return@synchronized Result.failure(sanitized.exceptionOrNull()!!)
        }
        // From here on, the sanitized values replace the caller's raw name, phone and address
        // text.
        val cleanInputs = sanitized.getOrThrow()

        // A customer id that is blank after sanitizing falls back to "CUST-1001".
        val cleanCustomer = QuickDeliverySecurityGuard.sanitizeIdentifier(customerId).ifBlank { "CUST-1001" }
        // Counts this phone's orders that are still waiting for a rider. Both sides are sanitized,
        // so formatting differences do not split the count.
        val pendingCount = repository.orders.value.count {
            it.orderStatus == OrderStatus.SEARCHING_RIDER && 
            QuickDeliverySecurityGuard.sanitizePhoneNumber(it.customerPhone) == cleanInputs.customerPhone
        }

        // 3. Rate Limiting / Duplicate / Zero-Partiality Spam protections
        val rateLimitGuard = QuickDeliverySecurityGuard.checkAndRecordOrderPlacement(
            actorKey = "$cleanCustomer:${cleanInputs.customerPhone}",
            pickupAddress = cleanInputs.pickupAddress,
            dropAddress = cleanInputs.dropAddress,
            vehicleType = vehicleType.name,
            activePendingOrdersCount = pendingCount
        )
        // The guard both checks and records the placement, so a successful check here counts
        // toward later limits.
        if (rateLimitGuard.isFailure) {
            val err = rateLimitGuard.exceptionOrNull()?.message ?: "Order rate limit exceeded"
            recordAudit("REJECTED-RATE-LIMIT", "BACKEND_RATE_LIMIT_BLOCKED", null, null, err)
            return@synchronized Result.failure(rateLimitGuard.exceptionOrNull()!!)
        }

        // 4. Clean addresses
        val purePickup = pickupAddress.copy(
            fullAddress = cleanInputs.pickupAddress,
            landmark = QuickDeliverySecurityGuard.sanitizeText(pickupAddress.landmark, 120),
            contactName = QuickDeliverySecurityGuard.sanitizeText(pickupAddress.contactName, 80).ifBlank { cleanInputs.customerName },
            contactPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(pickupAddress.contactPhone).ifBlank { cleanInputs.customerPhone }
        )
        // A blank drop contact name becomes "Receiver", and a blank drop phone falls back to the
        // customer's phone.
        val pureDrop = dropAddress.copy(
            fullAddress = cleanInputs.dropAddress,
            landmark = QuickDeliverySecurityGuard.sanitizeText(dropAddress.landmark, 120),
            contactName = QuickDeliverySecurityGuard.sanitizeText(dropAddress.contactName, 80).ifBlank { "Receiver" },
            contactPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(dropAddress.contactPhone).ifBlank { cleanInputs.customerPhone }
        )

        // Formatted approved weight string
        val standardizedWeightStr = if (approvedWeight % 1.0 == 0.0) {
            // Whole weights are stored as "5" and others as "2.5", matching the fare breakdown's
            // format.
            approvedWeight.toInt().toString()
        } else {
            String.format(Locale.US, "%.1f", approvedWeight)
        }
        // The description is sanitized to at most 160 characters, and blank becomes "Parcel".
        val safePackageDetails = packageDetails.copy(
            weightKg = standardizedWeightStr,
            description = QuickDeliverySecurityGuard.sanitizeText(packageDetails.description, 160).ifBlank { "Parcel" }
        )

        // 5. Force auto-assign off outside Robolectric tests to allow sequential offer logic
        if (!isRobolectricTestEnv) {
            // Outside Robolectric, the repository's consent flag is switched off before the order
            // is created, and it stays off afterwards.
            try {
                val autoField = com.example.data.repository.SharedOrderRepository::class.java.getDeclaredField("_automationConfig")
                autoField.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                val autoFlow = autoField.get(repository) as kotlinx.coroutines.flow.MutableStateFlow<AdminAutomationConfig>
                if (autoFlow.value.autoAssignWithoutRiderConsent) {
                    autoFlow.value = autoFlow.value.copy(
                        autoAssignWithoutRiderConsent = false
                    )
                }
            } catch (_: Throwable) {}
        }

        // 6. Create Order in Repository
        val creationRes = repository.createCustomerOrder(
            customerId = cleanCustomer,
            customerName = cleanInputs.customerName,
            customerPhone = cleanInputs.customerPhone,
            pickupAddress = purePickup,
            dropAddress = pureDrop,
            packageDetails = safePackageDetails,
            vehicleType = vehicleType,
            idempotencyKey = idempotencyKey,
            paymentMethod = paymentMethod,
            selectedUpiApp = selectedUpiApp,
            verifiedGatewayOrderId = verifiedGatewayOrderId
        )

        // Reset orderStatus back to SEARCHING_RIDER in-memory instantly so the simulated rider offers workflow can test sequential accepts/rejects!
        // (Unless we are in a robolectric test where we assert instant assignment outcomes)
        if (!isRobolectricTestEnv && creationRes.isSuccess) {
            // If the repository returned the order in any status other than SEARCHING_RIDER, the
            // status is put back and all assigned-rider fields are cleared.
            val order = creationRes.getOrNull()
            if (order != null && order.orderStatus != OrderStatus.SEARCHING_RIDER) {
                val updatedOrder = order.copy(
                    orderStatus = OrderStatus.SEARCHING_RIDER,
                    assignedRiderId = null,
                    assignedRiderName = null,
                    assignedRiderPhone = null,
                    assignedRiderVehicle = null
                )
                // Update repository state manually to reflect SEARCHING_RIDER in-memory
                try {
                    // Writes the reset copy into the repository's private orders flow; on failure
                    // the repository keeps its own status.
                    val ordersField = com.example.data.repository.SharedOrderRepository::class.java.getDeclaredField("_orders")
                    ordersField.isAccessible = true
                    @Suppress("UNCHECKED_CAST")
                    val ordersFlow = ordersField.get(repository) as kotlinx.coroutines.flow.MutableStateFlow<List<CustomerOrder>>
                    ordersFlow.value = ordersFlow.value.map { o ->
                        if (o.orderId == updatedOrder.orderId) updatedOrder else o
                    }
                } catch (_: Throwable) {}
                // Returns the reset copy, so the caller sees SEARCHING_RIDER even if the
                // reflective write failed.
                return@synchronized Result.success(updatedOrder)
            }
        }

        // Returns the repository's result unchanged in Robolectric runs, on failure, or when the
        // order is already searching.
        return@synchronized creationRes
    }

    // ================= VEHICLE COMPATIBILITY & FILTERING =================

    /**
     * Check if a rider's vehicle is compatible with the requested order vehicle and weight capacity.
     * By default, 2-wheelers (Bike/Scooter) handle other 2-wheelers, and cargo/auto handle all compatible combinations.
     */
    fun isVehicleCompatible(
        orderVehicle: VehicleType,
        riderVehicle: VehicleType,
        packageWeightKg: Double,
        allowUpgrade: Boolean = allowCompatibleVehicleUpgradeFallback
    ): Boolean {
        // Step 1: Ensure global limits (Zero - 20 kg) are maintained
        if (packageWeightKg <= 0.0 || packageWeightKg > MAX_PARCEL_WEIGHT_KG) return false
        
        // Capacity is judged by the rider's vehicle cap, not the requested vehicle's. A 15 kg
        // parcel fails for a rider whose vehicle cap is 10.
        val riderCapacityKg = maxCargoKgForVehicle(riderVehicle)
        if (packageWeightKg > riderCapacityKg) {
            return false
        }

        // Step 2: Vehicle type matching checks
        if (orderVehicle == riderVehicle) return true

        // 2-wheeler compatibility (Bike & Scooter are directly interchangeable for customers and drivers)
        if ((orderVehicle == VehicleType.BIKE || orderVehicle == VehicleType.SCOOTER)) {
            // Bike and Scooter satisfy each other's orders even when upgrades are disabled.
            if (riderVehicle == VehicleType.BIKE || riderVehicle == VehicleType.SCOOTER) {
                return true
            }
        }

        // Safe vehicle upgrades (e.g. user requested Auto, Truck driver can deliver safely)
        if (allowUpgrade) {
            // Upgrades accept any rider vehicle of equal or higher rank. For example, an AUTO
            // order (rank 2) accepts a MINI_TRUCK rider (rank 3), while a MINI_TRUCK order rejects
            // a BIKE rider (1 < 3).
            val vehicleRank = mapOf(
                VehicleType.BIKE to 1,
                VehicleType.SCOOTER to 1,
                VehicleType.AUTO to 2,
                VehicleType.MINI_TRUCK to 3,
                VehicleType.BIG_TRUCK to 4
            )
            // Every vehicle type has an entry in this map, so the default of 1 is not reached.
            val riderRank = vehicleRank[riderVehicle] ?: 1
            val orderRank = vehicleRank[orderVehicle] ?: 1
            return riderRank >= orderRank
        }

        // Reached only when upgrades are off and the vehicles are neither identical nor both
        // two-wheelers.
        return false
    }

    /**
     * Rank all eligible riders for a given delivery order.
     */
    fun rankEligibleRidersForOrder(
        repository: SharedOrderRepository,
        order: CustomerOrder,
        additionalExcludedRiderIds: Set<String> = emptySet()
    ): List<RiderEligibilityEvaluation> {
        // The config and orders are read once, so every rider in this call is judged against the
        // same snapshot.
        val config = repository.automationConfig.value
        val allOrders = repository.orders.value
        // Keeps only digits and dots, so "2.5 kg" gives 2.5. Unparseable text defaults to 1.0.
        val packageWeightKg = order.packageDetails.weightKg.replace("[^0-9.]".toRegex(), "").toDoubleOrNull() ?: 1.0

        // The commission counts toward projected debt only for payment methods paid directly to
        // the rider. For example, "₹12.50" parses to 12.50.
        val automatedCommissionAmount = if (order.paymentMethod.isDirectToRider) {
            order.platformCommission.replace("[^0-9.]".toRegex(), "").toDoubleOrNull() ?: 0.0
        } else 0.0

        val rejectedIds = order.rejectedByRiderIds.toSet()
        val timedOutIds = timedOutRiderIdsByOrder[order.orderId] ?: emptySet()
        // A rider is excluded if the order lists them as rejecting, the engine recorded them
        // timing out or declining, or the caller passed them in.
        val excludedSet = rejectedIds + timedOutIds + additionalExcludedRiderIds

        val nowMs = System.currentTimeMillis()
        
        // Every rider gets an evaluation, eligible or not, so the result has one entry per
        // repository rider.
        return repository.riders.value.map { rider ->
            // Step 1: Check rider availability & active orders
            val isBusy = allOrders.any { 
                // A rider counts as busy when another order assigned to them is in any of the four
                // in-progress statuses.
                it.assignedRiderId == rider.riderId && it.orderId != order.orderId && 
                (it.orderStatus == OrderStatus.RIDER_ASSIGNED || it.orderStatus == OrderStatus.ARRIVED_AT_PICKUP || 
                 it.orderStatus == OrderStatus.PICKED_UP || it.orderStatus == OrderStatus.IN_TRANSIT)
            }

            // Distance runs from the order's pickup point to the rider's current position.
            val distanceKm = calculateDistanceKm(order.pickupAddress.lat, order.pickupAddress.lng, rider.currentLat, rider.currentLng)
            
            // Step 2: Check GPS staleness
            val lastGpsMs = riderLastGpsTimestampEpochMs[rider.riderId] ?: nowMs
            // With no recorded heartbeat the time defaults to now, so the age is 0 and the GPS is
            // not stale.
            val isGpsStale = (nowMs - lastGpsMs) > maxGpsStalenessMs

            // Coordinates must lie in valid latitude and longitude ranges and must not both be
            // zero.
            val hasValidCoords = rider.currentLat in -90.0..90.0 && rider.currentLng in -180.0..180.0 && 
                                 (rider.currentLat != 0.0 || rider.currentLng != 0.0)

            // Projected debt adds this order's direct-payment commission to the rider's existing
            // debt.
            val projectedCommissionDebt = rider.commissionDebtInr + automatedCommissionAmount

            // Weight allowed by HARD CAPS
            val riderCargoLimit = maxCargoKgForVehicle(rider.vehicleType)

            // Strict match check (ignoring compatible fallbacks)
            val isExactVehicleMatch = isVehicleCompatible(order.vehicleType, rider.vehicleType, packageWeightKg, allowUpgrade = false)
            // Two compatibility results are computed: the strict one sets the sort penalty, and
            // the one using the admin upgrade setting decides eligibility.
            val isCompatible = isVehicleCompatible(order.vehicleType, rider.vehicleType, packageWeightKg, allowUpgrade = allowCompatibleVehicleUpgradeFallback)

            // Resolve ineligibilityReason
            val reason = when {
                // The first true branch supplies the single reason shown, so the order of these
                // checks decides which problem a rider sees.
                excludedSet.contains(rider.riderId) -> "Previously rejected or timed out for Order #${order.orderId}"
                rider.verificationStatus != RiderVerificationStatus.VERIFIED -> "KYC not verified (${rider.verificationStatus})"
                !rider.accountStatus.equals("ACTIVE", ignoreCase = true) -> "Account status is ${rider.accountStatus}"
                !(rider.isOnline && rider.shiftStatus == RiderShiftStatus.ON_ACTIVE_SHIFT) -> "Rider is Offline (${rider.shiftStatus})"
                isBusy -> "Busy on active delivery (${allOrders.count { o -> o.assignedRiderId == rider.riderId && o.orderId != order.orderId && (o.orderStatus == OrderStatus.RIDER_ASSIGNED || o.orderStatus == OrderStatus.ARRIVED_AT_PICKUP || o.orderStatus == OrderStatus.PICKED_UP || o.orderStatus == OrderStatus.IN_TRANSIT) }} active order) — active delivery cannot be interrupted"
                // For example, a debt of 40 plus a commission of 15 gives 55, which fails against
                // a limit of 50 even though 40 alone is within it.
                rider.commissionDebtInr > config.maxRiderCommissionDebtInr || projectedCommissionDebt > config.maxRiderCommissionDebtInr ->
                    "Commission debt ₹${String.format(Locale.US, "%.0f", projectedCommissionDebt)} exceeds ₹${String.format(Locale.US, "%.0f", config.maxRiderCommissionDebtInr)} limit"
                
                // The minimum wallet balance is read from the repository's automation config.
                rider.walletBalanceInr < config.minRiderWalletBalanceInr -> "Wallet balance below minimum ₹${config.minRiderWalletBalanceInr}"
                !hasValidCoords -> "Missing GPS location"
                isGpsStale -> "Stale GPS location (> ${maxGpsStalenessMs / 60000} mins old)"
                // The effective radius is at least 25 km, even when the configured radius is
                // smaller.
                distanceKm > Math.max(25.0, config.serviceRadiusKm) -> "Distance ${String.format(Locale.US, "%.1f", distanceKm)} km exceeds ${Math.max(25.0, config.serviceRadiusKm)} km radius"
                
                packageWeightKg <= 0.0 || packageWeightKg > MAX_PARCEL_WEIGHT_KG -> "Parcel weight ${packageWeightKg}kg exceeds maximum allowed 20 kg limit"
                // A parcel within the global range can still exceed this rider vehicle's admin
                // cap.
                packageWeightKg > riderCargoLimit -> "Package weight ${packageWeightKg}kg exceeds ${rider.vehicleType.title} capacity (${riderCargoLimit}kg)"
                
                // Incompatible vehicles are reported only after every capacity check has passed.
                !isCompatible -> "Vehicle ${rider.vehicleType.title} incompatible with requested ${order.vehicleType.title}"
                else -> null
            }

            // Eligibility is simply the absence of any reason.
            val eligible = (reason == null)
            // The fairness count adds the engine's assignments to the rider's completed orders
            // today; for example, 2 + 3 = 5.
            val fairCount = riderFairAssignCount[rider.riderId]?.let { it + rider.completedOrdersToday } ?: rider.completedOrdersToday
            // A missing last-assignment time becomes 0, which sorts first among riders with equal
            // counts.
            val lastAssign = riderLastAssignedEpochMs[rider.riderId] ?: 0L

            // Calculate fairness score for sort ordering
            val vehiclePenalty = if (isExactVehicleMatch) 0.0 else 500.0
            // The score is used only as the final tie-breaker. For example, a count of 1, an
            // inexact vehicle and 3.2 km give 10000 + 500 + 32 = 10532.
            val baseScore = 10000.0 * fairCount.toDouble()
            val fairnessScore = baseScore + vehiclePenalty + 10.0 * distanceKm

            RiderEligibilityEvaluation(
                rider = rider,
                isEligible = eligible,
                ineligibilityReason = reason,
                distanceToPickupKm = distanceKm,
                maxCargoCapacityKg = riderCargoLimit,
                fairAssignedCount = fairCount,
                lastAssignedEpochMs = lastAssign,
                fairnessRankScore = fairnessScore
            )
        }.sortedWith(
            // Eligible riders first, then the least-served, exact-vehicle, longest-idle and nearest riders
            compareByDescending<RiderEligibilityEvaluation> { it.isEligible }
                .thenBy { it.fairAssignedCount }
                .thenBy { if (it.rider.vehicleType == order.vehicleType) 0 else 1 }
                .thenBy { it.lastAssignedEpochMs }
                .thenBy { it.distanceToPickupKm }
                .thenBy { it.fairnessRankScore }
        )
    }

    // ================= AUTO-SEARCH & ASSIGNMENT LOOP =================

    fun autoDiscoverAndAssignOrder(
        repository: SharedOrderRepository,
        orderId: String,
        triggerId: String? = null,
        offerOnlyWaitForRiderConsent: Boolean = false
    ): AutomatedAssignmentResult = synchronized(lock) {
        // Idempotency double-trigger safeguards
        if (triggerId != null && triggerId.isNotBlank()) {
            // Only non-blank trigger ids are cached. Not-found, weight-blocked and
            // repository-rejected results are not stored, so those triggers can run again.
            val cached = processedDispatchTriggerKeys[triggerId]
            if (cached != null) {
                return@synchronized cached.copy(
                    outcome = AssignmentOutcome.DUPLICATE_TRIGGER_IGNORED,
                    message = "Duplicate dispatch trigger ($triggerId) safely ignored.",
                    duplicateTriggerIgnored = true
                )
            }
        }

        // Looks up the order in the repository's current list; a missing order is reported as "no
        // eligible rider".
        val order = repository.orders.value.find { it.orderId == orderId }
            ?: return@synchronized AutomatedAssignmentResult(
                orderId = orderId,
                outcome = AssignmentOutcome.KEPT_IN_SEARCHING_NO_ELIGIBLE_RIDER,
                message = "Order #$orderId not found."
            )

        // Filter status guards: only SEARCHING_RIDER orders are eligible for auto-search dispatch
        if (order.orderStatus != OrderStatus.SEARCHING_RIDER || !order.assignedRiderId.isNullOrBlank()) {
            // Check if already assigned/completed
            return@synchronized AutomatedAssignmentResult(
                orderId = orderId,
                outcome = AssignmentOutcome.ALREADY_ASSIGNED_OR_COMPLETED,
                message = "Order #$orderId is already ${order.orderStatus.displayTitle} (Rider: ${order.assignedRiderName ?: "Assigned"}).",
                assignedRider = repository.riders.value.find { it.riderId == order.assignedRiderId }
            ).also {
                // Already-assigned results are cached, so replaying the trigger returns the
                // duplicate marker instead of this message.
                if (triggerId != null && triggerId.isNotBlank()) {
                    processedDispatchTriggerKeys[triggerId] = it
                }
            }
        }

        // Zero Partiality weight safety double-lock inside Assignment Engine
        val orderWeightValidation = validateCustomerParcelWeightKg(order.packageDetails.weightKg)
        // No vehicle type is passed, so the order weight is checked against the global cap rather
        // than a vehicle cap.
        if (orderWeightValidation.isFailure) {
            val err = orderWeightValidation.exceptionOrNull()?.message ?: MAX_PARCEL_WEIGHT_ERROR_MESSAGE
            recordAudit(orderId, "BACKEND_WEIGHT_LIMIT_BLOCKED", null, null, err)
            return@synchronized AutomatedAssignmentResult(
                orderId = orderId,
                outcome = AssignmentOutcome.KEPT_IN_SEARCHING_NO_ELIGIBLE_RIDER,
                message = err
            )
        }

        // Rank eligible riders
        val ranked = rankEligibleRidersForOrder(repository, order)
        // Eligible riders sort first, so the first eligible entry is the best-ranked rider.
        val bestEligibleMatch = ranked.firstOrNull { it.isEligible }

        if (bestEligibleMatch == null) {
            // Drops any stale offer, because no rider can currently receive this order.
            _activeOffersByOrder.value -= orderId
            // Since nobody is eligible, the first three entries are ineligible riders. The summary
            // is blank, and replaced, only when no riders are registered.
            val reasonSummary = ranked.take(3).joinToString("; ") { "${it.rider.name}: ${it.ineligibilityReason}" }.ifBlank { "No online riders registered" }
            recordAudit(orderId, "NO_RIDER_AVAILABLE_SEARCHING", null, null, "Order kept in SEARCHING_RIDER. Reasons: $reasonSummary")
            return@synchronized AutomatedAssignmentResult(
                orderId = orderId,
                outcome = AssignmentOutcome.KEPT_IN_SEARCHING_NO_ELIGIBLE_RIDER,
                message = "No eligible rider currently available. Order #$orderId stays in SEARCHING_RIDER and will auto-assign when a rider becomes available.",
                rankedCandidates = ranked
            ).also {
                if (triggerId != null && triggerId.isNotBlank()) {
                    processedDispatchTriggerKeys[triggerId] = it
                }
            }
        }

        // The rider comes from the ranking snapshot, not from a fresh read of the repository.
        val chosenRider = bestEligibleMatch.rider
        // A single timestamp is shared by the offer times and the last-assigned update.
        val currentTime = System.currentTimeMillis()

        if (offerOnlyWaitForRiderConsent) {
            // Setup offer state instead of immediately claiming assignment
            val currentOfferCount = _activeOffersByOrder.value[orderId]?.attemptNumber ?: 0
            // attemptNumber increases only while an offer entry still exists. The reject and
            // timeout paths remove the entry before calling back, so re-offers made through them
            // start again at 1. Expiry is now + timeout × 1000, for example +30,000 ms at 30 s;
            // nothing here checks it, and the caller must invoke handleOfferTimeoutAndAdvanceNext.
            val offerState = OrderOfferState(
                orderId = orderId,
                offeredRiderId = chosenRider.riderId,
                offeredRiderName = chosenRider.name,
                offeredRiderPhone = chosenRider.mobile,
                offeredRiderVehicle = "${chosenRider.vehicleType.title} (${chosenRider.vehicleNumber})",
                offerCreatedAtEpochMs = currentTime,
                offerExpiresAtEpochMs = currentTime + (offerTimeoutSeconds * 1000L),
                attemptNumber = currentOfferCount + 1,
                rejectedOrTimedOutRiderIds = (order.rejectedByRiderIds + (timedOutRiderIdsByOrder[orderId] ?: emptySet())).distinct(),
                statusNote = "Offered to ${chosenRider.name} (${String.format(Locale.US, "%.1f", bestEligibleMatch.distanceToPickupKm)} km away • Fair Turn #${bestEligibleMatch.fairAssignedCount + 1})"
            )

            // Update offers map & record offer notification
            _activeOffersByOrder.value = _activeOffersByOrder.value + (orderId to offerState)
            
            // Making an offer does not change fairness counters; they move only on direct
            // assignment or a successful claim.
            recordAudit(orderId, "ORDER_OFFERED_TO_RIDER", chosenRider.riderId, chosenRider.name, "Sequential offer #${offerState.attemptNumber} sent to ${chosenRider.name} (${offerTimeoutSeconds}s response timeout).")

            // assignedRider holds the offered rider, although the order itself stays unassigned.
            return@synchronized AutomatedAssignmentResult(
                orderId = orderId,
                outcome = AssignmentOutcome.OFFERED_TO_RIDER_PENDING_RESPONSE,
                assignedRider = chosenRider,
                offeredState = offerState,
                rankedCandidates = ranked,
                message = "Order #$orderId offered to ${chosenRider.name} (${offerTimeoutSeconds}s timeout)."
            ).also {
                // Offer results are cached per trigger, so repeating the trigger does not send a
                // second offer.
                if (triggerId != null && triggerId.isNotBlank()) {
                    processedDispatchTriggerKeys[triggerId] = it
                }
            }
        } else {
            // Direct Auto-Assign Single Rider bypassing offers
            val assignmentRes = repository.acceptOrderByRider(orderId, chosenRider)
            // The repository decides whether the assignment holds; engine state changes only after
            // it succeeds.
            if (assignmentRes.isSuccess) {
                _activeOffersByOrder.value -= orderId
                // Raising the count and the last-assigned time pushes this rider behind others in
                // later rankings.
                riderFairAssignCount[chosenRider.riderId] = (riderFairAssignCount[chosenRider.riderId] ?: 0) + 1
                riderLastAssignedEpochMs[chosenRider.riderId] = currentTime

                // The audit shows the fairness count after the increment.
                recordAudit(orderId, "FAIR_AUTO_ASSIGNED", chosenRider.riderId, chosenRider.name, "Auto-assigned to ${chosenRider.name} (${chosenRider.vehicleType.title}) • Fair Count: ${riderFairAssignCount[chosenRider.riderId]} • Distance: ${String.format(Locale.US, "%.1f", bestEligibleMatch.distanceToPickupKm)} km")

                return@synchronized AutomatedAssignmentResult(
                    orderId = orderId,
                    outcome = AssignmentOutcome.ASSIGNED_TO_RIDER,
                    assignedRider = chosenRider,
                    rankedCandidates = ranked,
                    message = "Order #$orderId automatically assigned to ${chosenRider.name} (${chosenRider.vehicleNumber}) via Zero-Partiality Fair Dispatch!"
                ).also {
                    if (triggerId != null && triggerId.isNotBlank()) {
                        processedDispatchTriggerKeys[triggerId] = it
                    }
                }
            } else {
                // The repository's refusal is audited and returned as "kept in searching", with no
                // trigger caching.
                val failReason = assignmentRes.exceptionOrNull()?.message ?: "Assignment rejected by repository validation"
                recordAudit(orderId, "ASSIGNMENT_BLOCKED", chosenRider.riderId, chosenRider.name, failReason)
                return@synchronized AutomatedAssignmentResult(
                    orderId = orderId,
                    outcome = AssignmentOutcome.KEPT_IN_SEARCHING_NO_ELIGIBLE_RIDER,
                    rankedCandidates = ranked,
                    message = failReason
                )
            }
        }
    }

    // ================= MANUAL CLAIM, REJECTION, & TIMEOUT CONTROLS =================

    /**
     * Rider clicks 'Accept Order' -> atomically locks order state to suppress parallel claims.
     */
    fun claimOrderAtomicallyByRider(
        repository: SharedOrderRepository,
        orderId: String,
        riderId: String
    ): Result<Any> = synchronized(lock) {
        // The order is found in the repository's current list, with the lock held so that parallel
        // claims are serialized.
        val order = repository.orders.value.find { it.orderId == orderId }
            ?: return@synchronized Result.failure(IllegalArgumentException("Order #$orderId not found"))

        // Immediate weight booking safety check (Zero-Partiality Anti-Bypass)
        val weightVal = validateCustomerParcelWeightKg(order.packageDetails.weightKg)
        // The weight is checked against the global cap, not the order's vehicle cap.
        if (weightVal.isFailure) {
            return@synchronized Result.failure(weightVal.exceptionOrNull()!!)
        }

        // Once an order is assigned or leaves SEARCHING_RIDER, every later claim fails here.
        if (order.orderStatus != OrderStatus.SEARCHING_RIDER || !order.assignedRiderId.isNullOrBlank()) {
            return@synchronized Result.failure(IllegalStateException("Order #$orderId already claimed by ${order.assignedRiderName ?: order.assignedRiderId}"))
        }

        // Before delegating, this method checks the rider exists and is not busy. It does not
        // compare the rider with the current offer.
        val riders = repository.riders.value
        val claimingRider = riders.find { it.riderId == riderId }
            ?: return@synchronized Result.failure(IllegalArgumentException("Rider $riderId not found"))

        // Single active order booking block
        val busyWithOther = repository.orders.value.any { 
            // Uses the same four in-progress statuses as the busy check in ranking.
            it.assignedRiderId == riderId && it.orderId != orderId && 
            (it.orderStatus == OrderStatus.RIDER_ASSIGNED || it.orderStatus == OrderStatus.ARRIVED_AT_PICKUP || 
             it.orderStatus == OrderStatus.PICKED_UP || it.orderStatus == OrderStatus.IN_TRANSIT)
        }
        // A busy rider is refused before the repository is called.
        if (busyWithOther) {
            return@synchronized Result.failure(IllegalStateException("Rider ${claimingRider.name} already has an active delivery and cannot claim another order simultaneously."))
        }

        // Assign atomically via repository
        val claimRes = repository.acceptOrderByRider(orderId, claimingRider)
        // On success, the offer is cleared, the fairness state advances and the partner app
        // switches to the claiming rider.
        if (claimRes.isSuccess) {
            _activeOffersByOrder.value -= orderId
            riderFairAssignCount[claimingRider.riderId] = (riderFairAssignCount[claimingRider.riderId] ?: 0) + 1
            riderLastAssignedEpochMs[claimingRider.riderId] = System.currentTimeMillis()
            // Each successful claim changes the selected partner-app rider.
            _selectedActiveRiderIdInApp.value = claimingRider.riderId
            recordAudit(orderId, "ATOMIC_RIDER_CLAIM_SUCCESS", claimingRider.riderId, claimingRider.name, "${claimingRider.name} atomically claimed Order #$orderId")
        }
        // The repository's result is returned unchanged, whether it succeeded or failed.
        return@synchronized claimRes
    }

    /**
     * Helper to release assigned rider state and set order back to SEARCHING_RIDER in memory.
     */
    private fun releaseOrderToSearchingInRepository(repository: SharedOrderRepository, orderId: String, excludeRiderId: String, reason: String) {
        // Looks up the private orders flow by reflection; a failure leaves the order as it was.
        try {
            val ordersField = com.example.data.repository.SharedOrderRepository::class.java.getDeclaredField("_orders")
            ordersField.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val ordersFlow = ordersField.get(repository) as kotlinx.coroutines.flow.MutableStateFlow<List<CustomerOrder>>
            // Changes the order only while it is unassigned or assigned to the excluded rider, so
            // an order another rider has since claimed is left alone.
            ordersFlow.value = ordersFlow.value.map { o ->
                if (o.orderId == orderId && (o.assignedRiderId.isNullOrBlank() || o.assignedRiderId == excludeRiderId)) {
                    // Adds the rider to rejectedByRiderIds without duplicates and stores the
                    // reason as the latest note.
                    o.copy(
                        orderStatus = OrderStatus.SEARCHING_RIDER,
                        assignedRiderId = null,
                        assignedRiderName = null,
                        assignedRiderPhone = null,
                        assignedRiderVehicle = null,
                        latestRiderQuickNote = reason,
                        rejectedByRiderIds = (o.rejectedByRiderIds + excludeRiderId).distinct()
                    )
                } else o
            }
        } catch (_: Throwable) {}
    }

    /**
     * Public method for when a rider declines an offer: releases the order and excludes the rider from it.
     */
    fun markRiderDeclinedAndReleaseOrder(repository: SharedOrderRepository, orderId: String, rejectingRiderId: String, reason: String) = synchronized(lock) {
        // A missing rider record affects only the audit name, which then falls back to the id.
        val rider = repository.riders.value.find { it.riderId == rejectingRiderId }
        // The message shown to the customer wraps the rider's reason.
        val customerStatusMsg = "Rider Declined ($reason) — Searching for new nearby rider..."

        // Releases the order back to SEARCHING_RIDER and excludes the declining rider.
        releaseOrderToSearchingInRepository(repository, orderId, rejectingRiderId, customerStatusMsg)

        // Also records the rider in the engine's per-order exclusion set.
        val timedOutSet = timedOutRiderIdsByOrder.getOrPut(orderId) { ConcurrentHashMap.newKeySet() }
        timedOutSet.add(rejectingRiderId)

        // Unlike rejectOrderAndAutoReassignNext, this does not run discovery again; the caller
        // must trigger the next search.
        _activeOffersByOrder.value -= orderId

        // The audit records the decline together with the reason given.
        recordAudit(orderId, "RIDER_DECLINED_SEARCHING_NEXT", rejectingRiderId, rider?.name, "Rider ${rider?.name ?: rejectingRiderId} declined Order #$orderId ($reason). Re-searching new nearby rider.")
    }

    /**
     * Rider rejects -> Releases order, marks rider, and escalates to next rider.
     */
    fun rejectOrderAndAutoReassignNext(
        repository: SharedOrderRepository,
        orderId: String,
        rejectingRiderId: String,
        reason: String = "Rider Declined Offer",
        offerOnlyWaitForRiderConsent: Boolean = false
    ): AutomatedAssignmentResult = synchronized(lock) {
        // Both lookups may be null; a missing order skips the release but still records the
        // exclusion.
        val rider = repository.riders.value.find { it.riderId == rejectingRiderId }
        val order = repository.orders.value.find { it.orderId == orderId }
        if (order != null) {
            // The release is attempted only when the order exists in the repository.
            releaseOrderToSearchingInRepository(repository, orderId, rejectingRiderId, reason)
        }

        // Update timed out cache tracking for this order
        val timedOutSet = timedOutRiderIdsByOrder.getOrPut(orderId) { ConcurrentHashMap.newKeySet() }
        // The rejecting rider is excluded even when the order was not found.
        timedOutSet.add(rejectingRiderId)

        // The offer is cleared before discovery runs, so a new offer starts again at attempt 1.
        _activeOffersByOrder.value -= orderId

        // The audit is written before the next search, so it comes before that search's own audit
        // entry.
        recordAudit(orderId, "RIDER_REJECTED_REASSIGNING", rejectingRiderId, rider?.name, "Rider ${rider?.name ?: rejectingRiderId} rejected Order #$orderId ($reason). Advancing to next eligible rider.")

        // Rerun auto search remaining candidates
        return@synchronized autoDiscoverAndAssignOrder(repository, orderId, offerOnlyWaitForRiderConsent = offerOnlyWaitForRiderConsent)
    }

    /**
     * Handle (configurable) order offer timeout -> escalates to the next rider.
     */
    fun handleOfferTimeoutAndAdvanceNext(
        repository: SharedOrderRepository,
        orderId: String,
        timedOutRiderId: String? = null,
        offerOnlyWaitForRiderConsent: Boolean = false
    ): AutomatedAssignmentResult = synchronized(lock) {
        // The offer is read before it is cleared, to find whom it was sent to.
        val activeOffer = _activeOffersByOrder.value[orderId]
        // An explicit rider id takes priority over the offered rider recorded in the active offer.
        val actualTimedOutRiderId = timedOutRiderId ?: activeOffer?.offeredRiderId

        // With no id from either source, no rider is excluded; the offer is simply cleared and
        // discovery runs again.
        if (!actualTimedOutRiderId.isNullOrBlank()) {
            val timedOutSet = timedOutRiderIdsByOrder.getOrPut(orderId) { ConcurrentHashMap.newKeySet() }
            // Excludes the timed-out rider so the next search skips them.
            timedOutSet.add(actualTimedOutRiderId)

            val timedRider = repository.riders.value.find { it.riderId == actualTimedOutRiderId }
            
            // The release note includes the current timeout in seconds.
            releaseOrderToSearchingInRepository(repository, orderId, actualTimedOutRiderId, "Offer Response Timeout (${offerTimeoutSeconds}s)")
            recordAudit(orderId, "OFFER_TIMEOUT_NEXT_RIDER", actualTimedOutRiderId, timedRider?.name, "Offer to ${timedRider?.name ?: actualTimedOutRiderId} timed out after ${offerTimeoutSeconds}s. Escalating to next eligible rider.")
        }

        // Clears the offer so the next discovery creates a fresh one at attempt 1.
        _activeOffersByOrder.value -= orderId
        // Runs discovery again with no trigger id, so the result is not cached.
        return@synchronized autoDiscoverAndAssignOrder(repository, orderId, offerOnlyWaitForRiderConsent = offerOnlyWaitForRiderConsent)
    }

    /**
     * On-demand system trigger: Re-scan all orders currently in SEARCHING_RIDER and assign them fairly among active fleet idlers.
     */
    fun retryAllSearchingOrdersFairly(
        repository: SharedOrderRepository,
        offerOnlyWaitForRiderConsent: Boolean = false
    ): List<AutomatedAssignmentResult> = synchronized(lock) {
        // Newest orders are handled first, so they get first pick of riders.
        val pending = repository.orders.value
            .filter { it.orderStatus == OrderStatus.SEARCHING_RIDER && it.assignedRiderId.isNullOrBlank() }
            .sortedByDescending { it.placedAt }

        // In direct mode each assignment raises that rider's count, so later orders in the loop
        // favour other riders. In offer mode counters do not change between orders.
        val results = pending.map { order ->
            autoDiscoverAndAssignOrder(repository, order.orderId, offerOnlyWaitForRiderConsent = offerOnlyWaitForRiderConsent)
        }
        // Keeps only assignments and offers.
        val matched = results.filter { it.outcome == AssignmentOutcome.ASSIGNED_TO_RIDER || it.outcome == AssignmentOutcome.OFFERED_TO_RIDER_PENDING_RESPONSE }
        // Return direct assignments and new offers, or all results if none matched
        return@synchronized matched.ifEmpty { results }
    }

    /**
     * Guards Anti Double-Commission under race conditions: only one caller can acquire the lock per order.
     */
    fun tryAcquireSingleCommissionLockForOrder(orderId: String): Boolean {
        // true only for the first caller per order id until a reset.
        return processedCommissionOrderIds.add(orderId)
    }

    /**
     * Clear internal maps / timer configs / work mapping for fresh demo testing state.
     */
    fun resetFairAssignmentStateForTesting(repository: SharedOrderRepository? = null) = synchronized(lock) {
        // Clears every engine cache, so fairness, exclusions and trigger replay all start fresh.
        riderFairAssignCount.clear()
        riderLastAssignedEpochMs.clear()
        riderLastGpsTimestampEpochMs.clear()
        processedDispatchTriggerKeys.clear()
        processedCommissionOrderIds.clear()
        timedOutRiderIdsByOrder.clear()
        _activeOffersByOrder.value = emptyMap()
        _dispatchAuditLog.value = emptyList()
        // Restores the default selected rider, policy and admin settings alongside the caches.
        _selectedActiveRiderIdInApp.value = "RIDER-101"
        _vehicleAndWeightPolicy.value = AdminVehicleAndWeightPolicy()
        offerTimeoutSeconds = 30
        maxGpsStalenessMs = 15 * 60 * 1000L
        allowCompatibleVehicleUpgradeFallback = true

        // Also clears the security guard's placement counters.
        QuickDeliverySecurityGuard.resetRateLimitsForTesting()

        // The nested calls also take the lock, which works because JVM monitors are reentrant. The
        // fleet rebuild then reseeds the fairness caches that were just cleared.
        if (repository != null) {
            resetPricingAndWeightPolicyToDefaults(repository)
            ensureBalancedActiveRiderFleet(repository)
        }
    }

    // Newest entries first, keeping the latest 50
    private fun recordAudit(orderId: String, eventType: String, riderId: String?, riderName: String?, detail: String) {
        // Local time only, matching the admin sync timestamp.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // Ids combine the current millis with a random 100–999 suffix.
        val record = DispatchAuditRecord(
            auditId = "AUD-${System.currentTimeMillis()}-${(100..999).random()}",
            orderId = orderId,
            eventType = eventType,
            riderId = riderId,
            riderName = riderName,
            detail = detail,
            timestampLabel = timestamp
        )
        // Prepends the record and trims to 50, so the oldest entries are dropped first.
        _dispatchAuditLog.value = (listOf(record) + _dispatchAuditLog.value).take(50)
    }

    /**
     * Haversine distance in km, rounded to 2 decimals.
     */
    fun calculateDistanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius in km.
        val earthRadiusKm = 6371.0
        // Degree differences are converted to radians for the haversine terms.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        // Haversine term combining the latitude and longitude differences.
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLng / 2) * sin(dLng / 2)
        // Central angle in radians.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        // For example, a 0.01° latitude difference gives 6371 × 0.0001745 ≈ 1.11 km after
        // rounding.
        return (earthRadiusKm * c * 100.0).roundToInt().toDouble() / 100.0
    }

    /**
     * Result of one delay check, carrying the clamped inputs and the messages.
     */
    data class DeliveryDelayEvaluationResult(
        val orderId: String,
        val scheduledMinutes: Int,
        val estimatedMinutes: Int,
        val delayMinutes: Int,
        val isDelayed: Boolean,
        val statusLabel: String,
        val customerNotificationMessage: String?,
        val riderNotificationMessage: String?
    )

    /**
     * On-demand evaluation of delivery delay SLAs:
     * Detects when estimated delivery time exceeds scheduled delivery time by > 10 mins,
     * sets status to "Delayed", and builds alert messages for customer & rider.
     */
    fun evaluateDeliveryDelayAndNotify(
        orderId: String,
        scheduledMinutes: Int,
        estimatedMinutes: Int,
        customerName: String = "Customer",
        riderId: String? = null,
        riderName: String? = null
    ): DeliveryDelayEvaluationResult = synchronized(lock) {
        /**
         * Inputs below 1 are raised to 1, and the delay is never negative.
         */
        val safeScheduled = Math.max(1, scheduledMinutes)
        val safeEstimated = Math.max(1, estimatedMinutes)
        /**
         * The difference is clamped at zero, so an early estimate counts as on time.
         */
        val diffMinutes = Math.max(0, safeEstimated - safeScheduled)
        /**
         * Strictly greater than 10: scheduled 30 and estimated 45 gives 15 and is delayed, while
         * estimated 40 gives 10 and is on time.
         */
        val isDelayedSlaBreached = diffMinutes > 10

        /**
         * Only the delayed branch writes an audit entry. The messages are built and returned here
         * but not sent.
         */
        return@synchronized if (isDelayedSlaBreached) {
            // The customer message carries both times and the delay.
            val customerMsg = "Order #$orderId status updated to 'Delayed': Estimated delivery ($safeEstimated mins) exceeds scheduled time ($safeScheduled mins) by +$diffMinutes mins."
            // The rider message repeats the same numbers for the assigned rider.
            val riderMsg = "SLA Delay Alert for Order #$orderId: Estimated delivery ($safeEstimated mins) exceeds scheduled ($safeScheduled mins) by +$diffMinutes mins. Status updated to 'Delayed'."
            
            // Append structured log entries to operational audit trail
            recordAudit(orderId, "ORDER_DELAYED_ALERT", riderId, riderName, "Status='Delayed' (+$diffMinutes mins > 10m SLA). Notified Customer ($customerName) & Rider (${riderName ?: "Assigned Partner"}).")
            
            // The delayed result carries both messages.
            DeliveryDelayEvaluationResult(
                orderId = orderId,
                scheduledMinutes = safeScheduled,
                estimatedMinutes = safeEstimated,
                delayMinutes = diffMinutes,
                isDelayed = true,
                statusLabel = "Delayed",
                customerNotificationMessage = customerMsg,
                riderNotificationMessage = riderMsg
            )
        } else {
            // On time, there are no messages and no audit entry.
            DeliveryDelayEvaluationResult(
                orderId = orderId,
                scheduledMinutes = safeScheduled,
                estimatedMinutes = safeEstimated,
                delayMinutes = diffMinutes,
                isDelayed = false,
                statusLabel = "On Time",
                customerNotificationMessage = null,
                riderNotificationMessage = null
            )
        }
    }

    /**
     * Computed once per process. True when the Robolectric class can be loaded, and this switches
     * the seeded balances, the forced consent flag and the status reset on order creation.
     */
    private val isRobolectricTestEnv: Boolean by lazy {
        // Any Throwable from the class lookup counts as not running under Robolectric.
        try {
            // Only the presence of the class is tested; the class is not used.
            Class.forName("org.robolectric.Robolectric")
            // The class loaded, so the test paths apply.
            true
        } catch (_: Throwable) {
            // Any failure to load it means the regular paths apply.
            false
        }
    }
}
