package com.example.data.repository

import com.example.data.model.AdminAutomationConfig
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.model.PaymentVerificationStatus
import com.example.data.model.RiderProfile
import com.example.data.model.RiderShiftStatus
import com.example.data.model.RiderVerificationStatus
import com.example.data.model.RiderWorkMode
import kotlinx.coroutines.flow.MutableStateFlow

class SharedOrderRepository {
    // In-memory state flows
    private val _orders = MutableStateFlow<List<CustomerOrder>>(emptyList())
    private val _riders = MutableStateFlow<List<RiderProfile>>(emptyList())
    private val _automationConfig = MutableStateFlow<AdminAutomationConfig>(AdminAutomationConfig())

    /**
     * Updates a rider's work mode, enforcing the Admin work mode rules.
     */
    fun updateRiderWorkMode(riderId: String, newMode: RiderWorkMode, riderToken: String? = null): Result<RiderProfile> {
        verifyRiderOrNullToken(riderToken, "updateRiderWorkMode").onFailure { return Result.failure(it) }
        val rider = _riders.value.find { it.riderId == riderId } ?: return Result.failure(IllegalArgumentException("Rider $riderId not found"))
        val rules = _automationConfig.value.workModeRules

        if (!rules.allowModeChangeWhileOnline && rider.isOnline) {
            return Result.failure(IllegalStateException("Work mode can only be changed while offline under current Admin policy."))
        }

        val activeOrders = getActiveOrdersForRider(riderId)
        if (rules.requireNoActiveOrderToSwitchMode && activeOrders.isNotEmpty()) {
            return Result.failure(IllegalStateException("Cannot switch work mode while Order #${activeOrders.first().orderId} is active. Complete your current delivery first."))
        }

        val updated = rider.copy(workMode = newMode)
        _riders.value = _riders.value.map { if (it.riderId == riderId) updated else it }

        persistSettingsSnapshot()
        markSyncTouch()
        recordAuditLog("RIDER", riderId, "WORK_MODE_UPDATED", "${rider.name} switched work mode from ${rider.workMode.shortBadge} to ${newMode.shortBadge}")
        return Result.success(updated)
    }

    /**
     * Ends the rider's shift and marks the rider Offline (Go to Home).
     */
    fun goToHomeEndShift(riderId: String, riderToken: String? = null): Result<RiderProfile> {
        verifyRiderOrNullToken(riderToken, "goToHomeEndShift").onFailure { return Result.failure(it) }
        val rider = _riders.value.find { it.riderId == riderId } ?: return Result.failure(IllegalArgumentException("Rider $riderId not found"))

        // Blocks End Shift if any order is actively assigned or in-progress
        val activeOrders = getActiveOrdersForRider(riderId)
        if (activeOrders.isNotEmpty()) {
            val activeOrder = activeOrders.first()
            return Result.failure(IllegalStateException("Cannot Go to Home / End Shift while Order #${activeOrder.orderId} is active (${activeOrder.orderStatus.displayTitle}). Please complete the delivery or use authorized Order Transfer/Cancel before ending your shift."))
        }

        // Mark the rider offline with the shift ended at home
        val endedAt = nowTimeFormatted()
        val updated = rider.copy(
            isOnline = false,
            shiftStatus = RiderShiftStatus.ENDED_AT_HOME,
            shiftEndedAtFormatted = endedAt
        )
        _riders.value = _riders.value.map { if (it.riderId == riderId) updated else it }

        persistSettingsSnapshot()

        // Re-sync alarm state with the current orders
        syncAlarmStateWithOrders()
        markSyncTouch()
        recordAuditLog("RIDER", riderId, "SHIFT_ENDED_GO_HOME", "${rider.name} ended ${rider.workMode.shortBadge} shift at $endedAt and went offline.")

        // Notify the rider
        pushNotification(
            "RIDER",
            riderId,
            "🏠 Shift Ended — Safe Journey Home!",
            "You are now Offline (${rider.workMode.shortBadge}). New order assignments are paused until you start your next shift.",
            "SHIFT-END",
            false
        )
        return Result.success(updated)
    }

    /**
     * Starts or resumes a rider shift, optionally under a newly selected work mode. Requires Admin-approved KYC.
     */
    fun startOrResumeRiderShift(riderId: String, selectedWorkMode: RiderWorkMode? = null, riderToken: String? = null): Result<RiderProfile> {
        verifyRiderOrNullToken(riderToken, "startOrResumeRiderShift").onFailure { return Result.failure(it) }
        val rider = _riders.value.find { it.riderId == riderId } ?: return Result.failure(IllegalArgumentException("Rider $riderId not found"))

        if (rider.verificationStatus != RiderVerificationStatus.VERIFIED) {
            return Result.failure(IllegalStateException("KYC verification (${rider.verificationStatus.displayTitle}) must be approved by Admin before starting a shift."))
        }

        val updated = rider.copy(
            isOnline = true,
            workMode = selectedWorkMode ?: rider.workMode,
            shiftStatus = RiderShiftStatus.ON_ACTIVE_SHIFT
        )
        _riders.value = _riders.value.map { if (it.riderId == riderId) updated else it }

        persistSettingsSnapshot()

        syncAlarmStateWithOrders()
        markSyncTouch()
        recordAuditLog("RIDER", riderId, "SHIFT_STARTED", "${updated.name} started ${updated.workMode.shortBadge} shift and is now Online.")
        return Result.success(updated)
    }

    /**
     * Releases an order assigned to the rider back to the dispatch pool before pickup, and picks the next candidate rider.
     */
    fun releaseAssignedOrderBeforePickup(orderId: String, riderId: String, reason: String): Result<CustomerOrder> {
        val current = _orders.value.find { it.orderId == orderId } ?: return Result.failure(IllegalArgumentException("Order not found"))

        if (current.assignedRiderId != riderId) {
            return Result.failure(SecurityException("Ownership violation: Order #$orderId is not assigned to $riderId."))
        }

        // Only assigned or arrived-at-pickup orders may be released without Admin
        if (current.orderStatus != OrderStatus.RIDER_ASSIGNED && current.orderStatus != OrderStatus.ARRIVED_AT_PICKUP) {
            return Result.failure(IllegalStateException("Order #$orderId is already ${current.orderStatus.displayTitle} and cannot be released without Admin intervention."))
        }

        // Find the next eligible rider, excluding riders who rejected or released the order
        val nextCandidate = findBestEligibleRiderForOrder(
            lat = current.pickupAddress.lat,
            lng = current.pickupAddress.lng,
            excludedRiderIds = current.rejectedByRiderIds + riderId
        )

        val updated = current.copy(
            orderStatus = OrderStatus.SEARCHING_RIDER,
            assignedRiderId = null,
            assignedRiderName = null,
            assignedRiderPhone = null,
            assignedVehicleNumber = null,
            riderNote = "Authorized transfer by Rider ($reason). Re-matching nearby partner.",
            rejectedByRiderIds = (current.rejectedByRiderIds + riderId).distinct(),
            assignedRoundRobinCandidateId = nextCandidate?.riderId,
            assignedRoundRobinCandidateName = nextCandidate?.name
        )
        _orders.value = _orders.value.map { if (it.orderId == orderId) updated else it }

        syncAlarmStateWithOrders()
        markSyncTouch()
        recordAuditLog("RIDER", riderId, "AUTHORIZED_ORDER_TRANSFER", "Order #$orderId returned to dispatch pool: $reason")
        return Result.success(updated)
    }

    /**
     * Accepts an order that is searching for a rider, after payment and rider eligibility checks.
     */
    @Synchronized
    fun acceptOrderByRider(orderId: String, rider: RiderProfile): Result<CustomerOrder> {
        val current = _orders.value.find { it.orderId == orderId } ?: return Result.failure(IllegalArgumentException("Order not found"))

        if (current.orderStatus != OrderStatus.SEARCHING_RIDER) {
            return Result.failure(IllegalStateException("Order #$orderId cannot be accepted because its status is ${current.orderStatus.displayTitle}."))
        }

        // Gateway orders must be verified as paid to the company before a rider can accept them
        if (current.paymentMethod.isCompanyCollectedGateway && current.paymentStatus != PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY) {
            return Result.failure(IllegalStateException("Order #$orderId online payment is not yet verified by the backend gateway (${current.paymentStatus.displayTitle})."))
        }

        // Prefer the stored rider profile, including its commission debt.
        val activeRider = _riders.value.find { it.riderId == rider.riderId } ?: rider
        val projectedOrderCommInr = if (current.paymentMethod.isDirectToRider) parseAmountDouble(current.platformCommission) else 0.0
        val eligibility = checkRiderEligibilityForNewOrder(
            activeRider,
            current.pickupAddress.lat,
            current.pickupAddress.lng,
            projectedOrderCommInr = projectedOrderCommInr
        )
        eligibility.onFailure { return Result.failure(it) }

        val updated = current.copy(
            orderStatus = OrderStatus.RIDER_ASSIGNED,
            assignedRiderId = activeRider.riderId,
            assignedRiderName = activeRider.name,
            assignedRiderPhone = activeRider.mobile,
            assignedVehicleNumber = "${activeRider.vehicleType.title} (${activeRider.vehicleNumber})",
            riderNote = "Order accepted (${activeRider.workMode.shortBadge})! I am on my way to the pickup location."
        )
        _orders.value = _orders.value.map { if (it.orderId == orderId) updated else it }

        markSyncTouch()
        recordAuditLog("RIDER", activeRider.riderId, "ORDER_ACCEPTED", "${activeRider.name} (${activeRider.workMode.shortBadge}) accepted Order #$orderId (${current.paymentMethod.shortBadge})")

        syncAlarmStateWithOrders()
        pushNotification(
            "CUSTOMER",
            current.customerId,
            "🛵 Rider Assigned for Order #$orderId!",
            "${activeRider.name} (${activeRider.vehicleNumber}) has accepted your order. Share Pickup OTP ${updated.pickupOtp} at pickup.",
            orderId,
            true
        )
        pushNotification(
            "RIDER",
            activeRider.riderId,
            "✅ Order #$orderId Accepted",
            "Alarm stopped. Proceed to ${updated.pickupAddress.fullAddress} and verify Pickup OTP.",
            orderId,
            true
        )
        return Result.success(updated)
    }

}
