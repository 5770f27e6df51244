package com.example.data.repository

import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.model.RiderChatMessage
import com.example.data.model.RiderProfile
import com.example.data.model.SecurityThreatEvent
import com.example.data.model.SecurityThreatType
import com.example.data.model.ThreatSeverity
import com.example.security.AntiAbuseSecurityEngine
import kotlinx.coroutines.flow.MutableStateFlow

class SharedOrderRepository {
    // Shared global order list
    private val _orders = MutableStateFlow<List<CustomerOrder>>(emptyList())

    fun rejectOrderByRider(orderId: String, rider: RiderProfile, reason: String): Result<CustomerOrder> {
        val currentOrder = _orders.value.find { o -> o.orderId == orderId } ?: return Result.failure(IllegalArgumentException("Order not found"))
        val updated = currentOrder.copy(
            orderStatus = OrderStatus.CANCELLED,
            latestNote = "Order rejected by ${rider.name}: $reason",
            rejectedByRiderIds = currentOrder.rejectedByRiderIds + rider.riderId
        )
        _orders.value = _orders.value.map { o -> if (o.orderId == orderId) updated else o }
        markSyncTouch()
        syncAlarmStateWithOrders()
        pushNotification("CUSTOMER", currentOrder.customerId, "⚠️ Order #$orderId Update", "Rider ${rider.name} could not take this slot ($reason). You can re-book instantly.", orderId, highPriority = true)
        pushNotification("RIDER", rider.riderId, "🔕 Order #$orderId Rejected — Alarm Stopped", "Loud ringtone and vibration stopped for Order #$orderId.", orderId, highPriority = false)
        return Result.success(updated)
    }

    fun sendRiderQuickMessage(orderId: String, rider: RiderProfile, messageText: String): Result<CustomerOrder> {
        val cleanText = messageText.trim()
        if (cleanText.isBlank()) return Result.failure(IllegalArgumentException("Message cannot be empty"))
        val currentOrder = _orders.value.find { o -> o.orderId == orderId } ?: return Result.failure(IllegalArgumentException("Order not found"))
        val newMessage = RiderChatMessage(messageId = "MSG-${(1000..9999).random()}", orderId = orderId, senderId = rider.riderId, senderName = rider.name, messageText = cleanText)
        val updated = currentOrder.copy(riderMessages = currentOrder.riderMessages + newMessage, latestNote = cleanText)
        _orders.value = _orders.value.map { o -> if (o.orderId == orderId) updated else o }
        markSyncTouch()
        pushNotification("CUSTOMER", currentOrder.customerId, "💬 Rider ${rider.name} (Order #$orderId)", cleanText, orderId, highPriority = true)
        return Result.success(updated)
    }

    fun verifyPickupOtpByRider(orderId: String, enteredOtp: String, actingRiderId: String? = null): Result<CustomerOrder> {
        val currentOrder = _orders.value.find { o -> o.orderId == orderId } ?: return Result.failure(IllegalArgumentException("Order not found"))

        // ── STRICT FINITE STATE MACHINE: OTP transitions to IN_TRANSIT ──
        val allowedPickupOtpStates = listOf(
            OrderStatus.RIDER_ASSIGNED,
            OrderStatus.ARRIVED_AT_PICKUP,
            OrderStatus.SEARCHING_RIDER
        )
        if (currentOrder.orderStatus !in allowedPickupOtpStates) {
            return Result.failure(IllegalStateException("Illegal status transition: Cannot verify Pickup OTP when order is in ${currentOrder.orderStatus.displayTitle} state."))
        }

        // SECURITY: Enforce ownership check when both the acting rider and the assigned rider are known
        if (actingRiderId != null && currentOrder.assignedRiderId != null && actingRiderId != currentOrder.assignedRiderId) {
            val event = SecurityThreatEvent(
                eventId = "OWN-${(1000..9999).random()}",
                threatType = SecurityThreatType.ROLE_PERMISSION_VIOLATION,
                severity = ThreatSeverity.HIGH,
                actorIdentifier = "Rider=$actingRiderId",
                description = "Rider $actingRiderId attempted Pickup OTP on Order #$orderId assigned to ${currentOrder.assignedRiderId}",
                actionTaken = "CROSS_RIDER_MUTATION_BLOCKED"
            )
            AntiAbuseSecurityEngine.recordExternalThreatEvent(event)
            return Result.failure(SecurityException("Ownership violation: Order #$orderId is assigned to ${currentOrder.assignedRiderId}, not $actingRiderId."))
        }

        if (currentOrder.pickupOtp != enteredOtp.trim()) {
            return Result.failure(IllegalArgumentException("Invalid 4-Digit Pickup OTP!"))
        }
        val updated = currentOrder.copy(
            orderStatus = OrderStatus.IN_TRANSIT,
            latestNote = "Parcel Picked Up! I am en route to the drop location."
        )
        _orders.value = _orders.value.map { o -> if (o.orderId == orderId) updated else o }
        syncAlarmStateWithOrders()
        markSyncTouch()
        pushNotification("CUSTOMER", currentOrder.customerId, "📦 Parcel Picked Up (#$orderId)", "Rider verified Pickup OTP & is In Transit to drop. Keep Drop OTP ${updated.deliveryOtp} ready.", orderId, highPriority = true)
        return Result.success(updated)
    }

}
