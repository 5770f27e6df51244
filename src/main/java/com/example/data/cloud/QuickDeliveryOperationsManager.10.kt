package com.example.data.cloud

import android.content.Context
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository
import kotlinx.coroutines.flow.MutableStateFlow

object QuickDeliveryOperationsManager {

    data class WaitTimerFeeInfo(
        val startedAtMs: Long,
        val elapsedSeconds: Long,
        val freeSeconds: Long,
        val overtimeMinutes: Int,
        val waitFeeInr: Int
    )

    fun cancelOrderWithReason(
        context: Context,
        repository: SharedOrderRepository,
        orderId: String,
        reason: String,
        cancelledByRole: String
    ): Boolean {
        /**
         * Returns false without touching any order when no writable flow is obtained.
         */
        val ordersFlow = getMutableOrdersFlow(repository) ?: return false
        /**
         * A blank or whitespace-only reason becomes "Cancelled by <role>".
         */
        val cleanReason = reason.trim().ifBlank { "Cancelled by $cancelledByRole" }
        var found = false

        /**
         * Replaces the whole list in one assignment, so collectors see a single new value; orders
         * already DELIVERED or CANCELLED are left as they are, so a repeat cancel returns false.
         */
        ordersFlow.value = ordersFlow.value.map { order ->
            if (order.orderId == orderId && order.orderStatus != OrderStatus.DELIVERED && order.orderStatus != OrderStatus.CANCELLED) {
                found = true
                // deliveryNotes is overwritten, not appended; earlier notes are lost.
                order.copy(
                    orderStatus = OrderStatus.CANCELLED,
                    deliveryNotes = "Cancelled ($cancelledByRole): $cleanReason"
                )
            } else {
                order
            }
        }

        /**
         * The timeline entry and sync run only when some order actually changed.
         */
        if (found) {
            recordOrderTimelineEvent(
                context,
                orderId,
                "Cancelled by $cancelledByRole",
                cleanReason,
                cancelledByRole.uppercase()
            )
            MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        }
        return found
    }

    // Admin assigns an open order directly to the given rider
    fun reassignOrderToRider(
        context: Context,
        repository: SharedOrderRepository,
        orderId: String,
        targetRider: RiderProfile
    ): Boolean {
        val ordersFlow = getMutableOrdersFlow(repository) ?: return false
        var found = false

        // Same rule as cancelling: finished or cancelled orders are never reassigned.
        ordersFlow.value = ordersFlow.value.map { order ->
            if (order.orderId == orderId && order.orderStatus != OrderStatus.DELIVERED && order.orderStatus != OrderStatus.CANCELLED) {
                found = true
                // An order still searching for a rider becomes assigned; other statuses are kept
                order.copy(
                    orderStatus = if (order.orderStatus == OrderStatus.SEARCHING_RIDER) OrderStatus.RIDER_ASSIGNED else order.orderStatus,
                    assignedRiderId = targetRider.riderId,
                    assignedRiderName = targetRider.name,
                    assignedRiderPhone = targetRider.mobile,
                    riderVehicleDetails = "${targetRider.vehicleType.title} (${targetRider.vehicleNumber})",
                    deliveryNotes = "Reassigned by Admin to ${targetRider.name}"
                )
            } else {
                order
            }
        }

        // Nothing is recorded or synced when no open order matched.
        if (found) {
            recordOrderTimelineEvent(
                context,
                orderId,
                "Admin Reassigned Rider",
                "Assigned directly to ${targetRider.name} (${targetRider.riderId})",
                "ADMIN"
            )
            MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        }
        return found
    }
}
