package com.example.data.repository

import android.content.Context
import com.example.data.model.AddressDetails
import com.example.data.model.AdminAutomationConfig
import com.example.data.model.AppNotificationEvent
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.model.PackageDetails
import com.example.data.model.PackageType
import com.example.data.model.RiderProfile
import com.example.data.model.RiderShiftStatus
import com.example.data.model.RiderVerificationStatus
import com.example.data.model.RiderWorkMode
import com.example.data.model.VehicleType
import com.example.data.pricing.ServerFareEngine
import com.example.security.CryptoSecurityEngine
import com.example.security.OrderAlertSoundManager
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

class SharedOrderRepository(private val appContext: Context) {
    private val _pricingConfig = MutableStateFlow(ServerFareEngine.getPricingConfig())

    // --- Global Configurable Automation Feature Flags ---
    private val _automationConfig = MutableStateFlow(AdminAutomationConfig())

    private val _riders = MutableStateFlow<List<RiderProfile>>(emptyList())
    private val _orders = MutableStateFlow<List<CustomerOrder>>(emptyList())
    private val _notifications = MutableStateFlow<List<AppNotificationEvent>>(emptyList())

    /**
     * Validates if a Rider is eligible to accept or receive a new order.
     * Verifies: KYC Approval, Log-in/Log-off Online State, Work Mode Subscriptions, Daily/Concurrent limits,
     * Operational Working Hours, Commission Debt ceiling, Wallet minimums, and Service Radius.
     * Returns Result.success(Unit) if eligible, or Result.failure with clear explanation message.
     */
    @Synchronized
    fun checkRiderEligibilityForNewOrder(
        rider: RiderProfile,
        pickupLat: Double?,
        pickupLng: Double?,
        currentHour24: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
        projectedOrderCommissionInr: Double
    ): Result<Unit> {
        // 1. Approval / KYC Status
        if (rider.verificationStatus != RiderVerificationStatus.VERIFIED || rider.accountStatus != "ACTIVE") {
            return Result.failure(IllegalStateException("Rider ${rider.name} (${rider.riderId}) is not KYC-verified (${rider.verificationStatus.displayTitle})."))
        }
        
        // 2. Online Status / Log-in Validation
        if (!rider.isOnline || rider.shiftStatus != RiderShiftStatus.ON_ACTIVE_SHIFT) {
            return Result.failure(IllegalStateException("Rider ${rider.name} is currently offline or not on an active shift (${rider.shiftStatus.displayTitle}). Return online to accept orders."))
        }

        // The config is read once so every check below uses the same snapshot, even if it is
        // replaced mid-call.
        val autoCfg = _automationConfig.value

        // 3. Exception: Blocked for accepting ANY Order if Commission Debt exceeds configured Admin Credit limit
        val maxDebtPaise = Math.rint(autoCfg.maxRiderCommissionDebtInr * 100.0).toLong()
        val currentDebtPaise = Math.rint(rider.commissionDebtInr * 100.0).toLong()
        // A negative projected commission is clamped to zero, so it can never offset existing debt
        // and let an over-limit rider pass.
        val additionalDebtPaise = Math.rint(projectedOrderCommissionInr * 100.0).toLong().coerceAtLeast(0L)

        // Debt is compared in whole paise so that float noise cannot tip the comparison either
        // way. For example, ₹12.345 becomes rint(1234.5) = 1234 paise. Debt exactly equal to the
        // limit is still allowed.
        if (currentDebtPaise > maxDebtPaise) {
            return Result.failure(IllegalStateException("Maximum negative commission balance (₹${String.format(Locale.US, "%.2f", maxDebtPaise / 100.0)}) exceeded: Rider ${rider.name} currently owes ₹${String.format(Locale.US, "%.2f", currentDebtPaise / 100.0)}. Please repay outstanding commission in Rider Wallet before accepting new orders."))
        }

        // This runs only after the current debt alone has passed. Example: with a ₹500 limit, ₹480
        // owed and ₹25 commission, the total is 50500 paise, which is above 50000, so the rider is
        // blocked.
        if (currentDebtPaise + additionalDebtPaise > maxDebtPaise) {
            return Result.failure(IllegalStateException("Assignment blocked by ₹${String.format(Locale.US, "%.2f", maxDebtPaise / 100.0)} commission debt limit: Current debt ₹${String.format(Locale.US, "%.2f", currentDebtPaise / 100.0)} + new order commission ₹${String.format(Locale.US, "%.2f", additionalDebtPaise / 100.0)} = ₹${String.format(Locale.US, "%.2f", (currentDebtPaise + additionalDebtPaise) / 100.0)} exceeds ₹${String.format(Locale.US, "%.2f", maxDebtPaise / 100.0)}."))
        }

        // 4. Minimum wallet balance requirement
        if (rider.walletBalanceInr < autoCfg.minRiderWalletBalanceInr) {
            return Result.failure(IllegalStateException("Rider wallet balance (₹${String.format(Locale.US, "%.2f", rider.walletBalanceInr)}) is below minimum required ₹${autoCfg.minRiderWalletBalanceInr.toInt()}."))
        }

        // 5. Work Mode Policy Controls: Full-Time / Part-Time (Daily Max Orders, Concurrent Limits, Hours)
        val rules = autoCfg.workModeRules
        val maxDaily = when (rider.workMode) {
            RiderWorkMode.FULL_TIME -> rules.fullTimeMaxDailyOrders
            RiderWorkMode.PART_TIME -> rules.partTimeMaxDailyOrders
        }
        val maxConcurrent = when (rider.workMode) {
            RiderWorkMode.FULL_TIME -> rules.fullTimeMaxConcurrentOrders
            RiderWorkMode.PART_TIME -> rules.partTimeMaxConcurrentOrders
        }
        val startHour = when (rider.workMode) {
            RiderWorkMode.FULL_TIME -> rules.fullTimeStartHour24
            RiderWorkMode.PART_TIME -> rules.partTimeStartHour24
        }
        val endHour = when (rider.workMode) {
            RiderWorkMode.FULL_TIME -> rules.fullTimeEndHour24
            RiderWorkMode.PART_TIME -> rules.partTimeEndHour24
        }

        // Operational Hour Bounds Validation (start and end hour inclusive)
        if (currentHour24 < startHour || currentHour24 > endHour) {
            return Result.failure(IllegalStateException("${rider.workMode.displayTitle} shift window is ${String.format(Locale.US, "%02d:00", startHour)}–${String.format(Locale.US, "%02d:00", endHour)} (current hour: $currentHour24:00)."))
        }

        if (rider.completedOrdersToday >= maxDaily) {
            return Result.failure(IllegalStateException("${rider.workMode.displayTitle} daily order limit reached (${rider.completedOrdersToday}/$maxDaily orders completed today)."))
        }

        // Only transit statuses count toward the concurrent limit. An order still in
        // SEARCHING_RIDER with this rider selected does not count.
        val activeAssignedCount = getActiveOrdersForRider(rider.riderId).size
        if (activeAssignedCount >= maxConcurrent) {
            return Result.failure(IllegalStateException("Rider ${rider.name} already has $activeAssignedCount active order(s) (limit: $maxConcurrent for ${rider.workMode.shortBadge})."))
        }

        // 6. Service Limit / Radius
        if (pickupLat != null && pickupLng != null) {
            val distanceToPickupKm = ServerFareEngine.calculateDistanceKm(
                rider.currentLat, rider.currentLng,
                pickupLat, pickupLng
            )
            if (distanceToPickupKm > autoCfg.serviceRadiusKm) {
                return Result.failure(IllegalStateException("Rider is ${String.format(Locale.US, "%.1f", distanceToPickupKm)} km from pickup, exceeding configured ${autoCfg.serviceRadiusKm} km service radius."))
            }
        }

        return Result.success(Unit)
    }

    /**
     * Helper to directly set a rider's total accumulated commission debt.
     */
    fun setRiderCommissionDebt(riderId: String, commissionDebtInr: Double): Result<RiderProfile> {
        // The value is rounded to paise and clamped to zero or more. For example, -5.0 is stored
        // as 0.0, and 12.345 is stored as 12.34.
        val debtPaise = Math.rint(commissionDebtInr * 100.0).toLong().coerceAtLeast(0L)
        var updatedRider: RiderProfile? = null
        _riders.value = _riders.value.map { rider ->
            if (rider.riderId == riderId) {
                rider.copy(commissionDebtInr = debtPaise / 100.0).also { updatedRider = it }
            } else rider
        }
        // If no rider has this id, the list is rewritten unchanged and a failure is returned.
        return updatedRider?.let { Result.success(it) }
            ?: Result.failure(IllegalArgumentException("Rider $riderId not found"))
    }

    /**
     * Gets all orders assigned to a specific rider in active transit statuses (RIDER_ASSIGNED, ARRIVED_AT_PICKUP, PICKED_UP, IN_TRANSIT).
     */
    fun getActiveOrdersForRider(riderId: String): List<CustomerOrder> {
        return _orders.value.filter {
            it.assignedRiderId == riderId && it.orderStatus in listOf(
                OrderStatus.RIDER_ASSIGNED,
                OrderStatus.ARRIVED_AT_PICKUP,
                OrderStatus.PICKED_UP,
                OrderStatus.IN_TRANSIT
            )
        }
    }

    /**
     * Discovers the nearest online rider satisfying all eligibility checks, considering their active work mode,
     * daily assignment limits, shift hours, current order limits, commission ceilings, and location alignments.
     */
    fun findBestEligibleRiderForOrder(
        pickupLat: Double,
        pickupLng: Double,
        excludedRiderIds: List<String> = emptyList(),
        projectedOrderCommissionInr: Double = 0.0
    ): RiderProfile? {
        // Excluded riders are dropped before the eligibility checks run. The result is null when
        // nobody qualifies. On equal distances, minByOrNull keeps the earlier rider in list order.
        return _riders.value
            .filter { !excludedRiderIds.contains(it.riderId) }
            .filter { checkRiderEligibilityForNewOrder(it, pickupLat, pickupLng, projectedOrderCommissionInr = projectedOrderCommissionInr).isSuccess }
            .minByOrNull { rider ->
                ServerFareEngine.calculateDistanceKm(
                    rider.currentLat, rider.currentLng,
                    pickupLat, pickupLng
                )
            }
    }

    private fun seedInitialOrder() {
        // Calculate server-side pricing quote for a sample package
        val cfg = ServerFareEngine.getPricingConfig()
        // The stored pricing config is set from the same cfg whose configVersion is written on the
        // order, so the two stay in step.
        _pricingConfig.value = cfg

        val quote = ServerFareEngine.calculateQuote(
            startLat = 12.9784,
            startLng = 77.6408,
            endLat = 12.9352,
            endLng = 77.6245,
            pkg = PackageDetails(PackageType.DOCUMENTS, "1.5", "Urgent Legal Contract"),
            vehicleType = VehicleType.BIKE
        )

        // Compute the fare seal for the sample order
        val orderId = "QD-7001"
        // The seal covers the same distance and the same parsed amounts that are stored on the
        // order. The seal is only meaningful if those fields are left unchanged.
        val seal = CryptoSecurityEngine.computeOrderFareSeal(
            orderId = orderId,
            distanceKm = quote.distance,
            totalFareInr = parseAmountDouble(quote.totalAmount),
            commissionInr = parseAmountDouble(quote.platformCommission),
            riderEarningInr = parseAmountDouble(quote.riderEarning)
        )

        // Match the best eligible nearest rider for the sample pickup spot
        val matchedCandidate = findBestEligibleRiderForOrder(12.9784, 77.6408)

        val sampleOrder = CustomerOrder(
            orderId = orderId,
            customerId = "CUST-1001",
            customerName = "Sample Sender",
            customerPhone = "9000000001",
            pickupDetails = AddressDetails(
                address = "Indiranagar 100ft Road, Bengaluru",
                landmark = "Metro Station Gate 2",
                contactName = "Sample Sender",
                contactPhone = "9000000001",
                lat = 12.9784,
                lng = 77.6408
            ),
            deliveryDetails = AddressDetails(
                address = "Koramangala 4th Block, Bengaluru",
                landmark = "Sony World Signal",
                contactName = "Sample Receiver",
                contactPhone = "9000000002",
                lat = 12.9352,
                lng = 77.6245
            ),
            packageDetails = PackageDetails(PackageType.DOCUMENTS, "1.5", "Urgent Legal Contract"),
            vehicleType = VehicleType.BIKE,
            orderStatus = OrderStatus.SEARCHING_RIDER,
            totalFare = quote.totalAmount,
            platformCommission = quote.platformCommission,
            riderEarning = quote.riderEarning,
            distanceKm = quote.distance,
            pickupOtp = "4821",
            deliveryOtp = "9314",
            fareSealHash = seal,
            pricingConfigVersion = cfg.configVersion,
            selectedRiderId = matchedCandidate?.riderId,
            selectedRiderName = matchedCandidate?.name,
            isRiderAccepted = matchedCandidate != null
        )
        // This replaces the whole order list instead of appending to it.
        _orders.value = listOf(sampleOrder)
        
        // In-app notification for the initial pending search (no system notification)
        val targetRiderId = matchedCandidate?.riderId ?: "ALL_ONLINE_RIDERS"
        pushNotification(
            targetApp = "RIDER",
            recipientId = targetRiderId,
            title = "🔔 New Order #QD-7001 Waiting!",
            message = "Indiranagar -> Koramangala • Rider Earning: ${quote.riderEarning}. Accept or Reject to stop alarm.",
            orderId = orderId,
            triggerSystemNotification = false
        )
    }

    private fun pushNotification(
        targetApp: String,
        recipientId: String = "ALL",
        title: String,
        message: String,
        orderId: String,
        triggerSystemNotification: Boolean = true,
        isRiderAlarm: Boolean = false
    ) {
        val notif = AppNotificationEvent(
            id = "NOTIF-${(10000..99999).random()}",
            targetApp = targetApp,
            recipientId = recipientId,
            title = title,
            message = message,
            orderId = orderId
        )
        // The newest notification goes first. The list is then capped at 40, so the oldest entries
        // drop off.
        val newList = listOf(notif) + _notifications.value
        _notifications.value = newList.take(40) // Keep only the 40 most recent
        
        // Post an Android system notification
        if (triggerSystemNotification) {
            OrderAlertSoundManager.postSystemNotification(appContext, title, message, isRiderAlarm)
        }
    }

}
