package com.example.data.cloud

import android.content.Context
import com.example.data.model.CustomerOrder
import com.example.data.model.DeliveryProof
import com.example.data.model.PickupProof
import com.example.data.repository.SharedOrderRepository
import kotlinx.coroutines.flow.MutableStateFlow

object QuickDeliveryOperationsManager {
    private val lock = Any()

    private val _waitTimerStartByOrder = MutableStateFlow<Map<String, Long>>(emptyMap()) // OrderId to Epoch Ms
    private val _timelineEventsByOrder = MutableStateFlow<Map<String, List<OrderTimelineEvent>>>(emptyMap()) // OrderId to List of Timeline Events
    /**
     * One record per order. A later report replaces the earlier one.
     */
    private val _unreachableByOrder = MutableStateFlow<Map<String, CustomerUnreachableRecord>>(emptyMap())

    fun recordOrderTimelineEvent(
        context: Context,
        orderId: String,
        title: String,
        detail: String,
        actorRole: String
    ) {
        // Blank ids or titles are ignored silently, with nothing stored or persisted.
        if (orderId.isBlank() || title.isBlank()) return
        ensureLoaded(context)
        val nowMs = System.currentTimeMillis()
        // Locale.US keeps month names and AM/PM fixed whatever the device locale is.
        val label = java.text.SimpleDateFormat("dd MMM, hh:mm:ss a", java.util.Locale.US).format(java.util.Date(nowMs))
        // The read, duplicate check, write and persist happen as one step under the lock, so two
        // concurrent calls cannot both pass the duplicate check and overwrite each other's list.
        synchronized(lock) {
            val current = _timelineEventsByOrder.value[orderId] ?: emptyList()
            // Avoid repeating the exact same event type title within a very short time window (4 seconds)
            val lastDup = current.any {
                // Any earlier event in the list with the same title counts, not only the last one.
                // For example, a repeat 3999 ms later is dropped, but one 4000 ms later is kept.
                it.title == title && Math.abs(nowMs - it.createdAtEpochMs) < 4000L
            }
            if (lastDup) return
            
            val evt = OrderTimelineEvent(
                id = "EVT-$orderId-${nowMs % 1000000}-${current.size}",
                orderId = orderId,
                title = title,
                detail = detail.trim(),
                actorRole = actorRole,
                timestampLabel = label,
                createdAtEpochMs = nowMs
            )
            // Re-sorted on every insert, so each stored list stays ordered by creation time.
            _timelineEventsByOrder.value = _timelineEventsByOrder.value + (orderId to (current + evt).sortedBy { it.createdAtEpochMs })
            persist(context)
        }
    }

    fun buildCombinedTimelineForOrder(
        order: CustomerOrder,
        pickupProof: PickupProof? = null,
        deliveryProof: DeliveryProof? = null
    ): List<OrderTimelineEvent> {
        val list = mutableListOf<OrderTimelineEvent>()
        
        // 1. Generate standard creation and booking trail
        val createdMs = System.currentTimeMillis() - 600000L // Anchor to 10 mins ago for realistic progression
        list.add(
            OrderTimelineEvent(
                id = "auto_booked_${order.orderId}",
                orderId = order.orderId,
                title = "Order Booked (${order.paymentMethod.shortBadge})",
                detail = "${order.customerName} • ${order.vehicleType.title} • ${order.totalAmount}",
                actorRole = "CUSTOMER",
                timestampLabel = order.createdAt.ifBlank { java.text.SimpleDateFormat("dd MMM, hh:mm a", java.util.Locale.US).format(java.util.Date(createdMs)) },
                createdAtEpochMs = createdMs
            )
        )

        // The id includes the decline count, so each new count produces a new synthetic event id.
        if (order.rejectedByRiderIds.isNotEmpty()) {
            list.add(
                OrderTimelineEvent(
                    id = "auto_declined_${order.orderId}_${order.rejectedByRiderIds.size}",
                    orderId = order.orderId,
                    title = "Declined by ${order.rejectedByRiderIds.size} Rider(s)",
                    detail = order.latestRiderQuickNote ?: "Re-queued automatically to nearby online riders",
                    actorRole = "RIDER",
                    timestampLabel = "Re-dispatched",
                    createdAtEpochMs = createdMs + 20000L
                )
            )
        }

        if (!order.assignedRiderName.isNullOrBlank()) {
            list.add(
                OrderTimelineEvent(
                    id = "auto_assigned_${order.orderId}_${order.assignedRiderId}",
                    orderId = order.orderId,
                    title = "Rider Assigned: ${order.assignedRiderName}",
                    detail = order.assignedRiderVehicle ?: "Verified Partner",
                    actorRole = "RIDER",
                    timestampLabel = "Assigned",
                    createdAtEpochMs = createdMs + 40000L
                )
            )
        }

        // 2. Live and stored wait timer logs
        val waitStart = _waitTimerStartByOrder.value[order.orderId]
        if (waitStart != null) {
            list.add(
                OrderTimelineEvent(
                    id = "auto_wait_${order.orderId}",
                    orderId = order.orderId,
                    title = "Reached Pickup Gate & Wait Timer Started",
                    detail = "Pickup gate check-in timer active",
                    actorRole = "RIDER",
                    timestampLabel = java.text.SimpleDateFormat("dd MMM, hh:mm a", java.util.Locale.US).format(java.util.Date(waitStart)),
                    createdAtEpochMs = waitStart
                )
            )
        }

        // 3. Customer Unreachable logs
        val unreach = _unreachableByOrder.value[order.orderId]
        if (unreach != null) {
            list.add(
                OrderTimelineEvent(
                    id = "auto_unreach_${order.orderId}",
                    orderId = order.orderId,
                    title = "Customer Unreachable Logged",
                    detail = "${unreach.riderName}: ${unreach.note}",
                    actorRole = "RIDER",
                    timestampLabel = unreach.reportedAtLabel,
                    createdAtEpochMs = unreach.updatedAtEpochMs
                )
            )
        }

        // 4. Pickup OTP & Proof logs
        if (pickupProof != null) {
            list.add(
                OrderTimelineEvent(
                    id = "auto_pickup_${order.orderId}",
                    orderId = order.orderId,
                    title = "Parcel Picked Up (OTP + Photo Verified)",
                    detail = pickupProof.packagePhotoSummary.ifBlank { "Verified by ${pickupProof.riderName}" },
                    actorRole = "RIDER",
                    timestampLabel = pickupProof.capturedAt,
                    createdAtEpochMs = createdMs + 120000L
                )
            )
        } else if (order.orderStatus == com.example.data.model.OrderStatus.PICKED_UP || order.orderStatus == com.example.data.model.OrderStatus.IN_TRANSIT) {
            list.add(
                OrderTimelineEvent(
                    id = "auto_transit_${order.orderId}",
                    orderId = order.orderId,
                    title = "In Transit to Drop Location",
                    detail = "Heading toward ${order.dropAddress.fullAddress}",
                    actorRole = "RIDER",
                    timestampLabel = "In Progress",
                    createdAtEpochMs = createdMs + 130000L
                )
            )
        }

        // 5. Delivery OTP & Proof logs
        if (deliveryProof != null || order.orderStatus == com.example.data.model.OrderStatus.DELIVERED) {
            list.add(
                OrderTimelineEvent(
                    id = "auto_delivered_${order.orderId}",
                    orderId = order.orderId,
                    title = "Delivered & Drop OTP Verified",
                    detail = deliveryProof?.deliveryPhotoSummary ?: "Signed by ${order.dropAddress.contactName.ifBlank { order.customerName }}",
                    actorRole = "RIDER",
                    timestampLabel = deliveryProof?.capturedAt ?: "Delivered",
                    createdAtEpochMs = createdMs + 240000L
                )
            )
        } else if (order.orderStatus == com.example.data.model.OrderStatus.CANCELLED) {
            list.add(
                OrderTimelineEvent(
                    id = "auto_cancelled_${order.orderId}",
                    orderId = order.orderId,
                    title = "Order Cancelled",
                    detail = order.latestRiderQuickNote ?: "Cancelled before delivery",
                    actorRole = "SYSTEM",
                    timestampLabel = "Cancelled",
                    createdAtEpochMs = createdMs + 250000L
                )
            )
        }

        // 6. Live stored event logs matching this order
        val stored = _timelineEventsByOrder.value[order.orderId] ?: emptyList()
        list.addAll(stored)

        // Duplicates are dropped by title plus timestamp label, not by id, and the first
        // occurrence wins. Stored events carry second-precision labels, so a stored event and a
        // synthetic one with the same title but a differently formatted label are both kept.
        return list.distinctBy { it.title + "_" + it.timestampLabel }.sortedBy { it.createdAtEpochMs }
    }

    fun reportCustomerUnreachable(
        context: Context,
        repository: com.example.data.repository.SharedOrderRepository,
        orderId: String,
        riderId: String,
        riderName: String
    ): CustomerUnreachableRecord {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        val label = java.text.SimpleDateFormat("dd MMM, hh:mm a", java.util.Locale.US).format(java.util.Date(now))
        val rec = CustomerUnreachableRecord(
            orderId = orderId,
            riderId = riderId,
            riderName = riderName.ifBlank { "Rider Partner" },
            reportedAtLabel = label,
            note = "Rider called & waited at gate — customer unreachable ($label)",
            updatedAtEpochMs = now
        )
        // The timeline call below runs after the lock is released; it takes the same lock itself.
        synchronized(lock) {
            _unreachableByOrder.value = _unreachableByOrder.value + (orderId to rec)
            persist(context)
        }
        
        recordOrderTimelineEvent(
            context = context,
            orderId = orderId,
            title = "Customer Unreachable Logged",
            detail = "${rec.riderName} logged call & gate wait attempt at $label",
            actorRole = "RIDER"
        )

        // Add message to the order quick note
        val flow = getMutableOrdersFlow(repository)
        // If the orders flow cannot be reached, the record is still stored and synced, but no
        // quick note is set.
        if (flow != null) {
            // This read-then-write of the flow value is not atomic against other writers. An
            // unknown orderId leaves the list unchanged.
            flow.value = flow.value.map { ord ->
                if (ord.orderId == orderId) {
                    ord.copy(latestRiderQuickNote = "📵 Customer Unreachable (${rec.riderName}) logged at $label")
                } else ord
            }
        }

        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return rec
    }

    fun markRiderReachedPickupGate(
        context: Context,
        repository: com.example.data.repository.SharedOrderRepository,
        orderId: String,
        riderName: String
    ): Boolean {
        // Returns false when the orders flow cannot be reached through reflection.
        val flow = getMutableOrdersFlow(repository) ?: return false

        var changed = false
        // Only RIDER_ASSIGNED orders move to ARRIVED_AT_PICKUP. A repeated call returns false and
        // logs no second event.
        flow.value = flow.value.map { ord ->
            if (ord.orderId == orderId && ord.orderStatus == com.example.data.model.OrderStatus.RIDER_ASSIGNED) {
                changed = true
                ord.copy(
                    orderStatus = com.example.data.model.OrderStatus.ARRIVED_AT_PICKUP,
                    latestRiderQuickNote = "📍 $riderName arrived at Pickup Gate (Within 100m check-in)"
                )
            } else ord
        }
        if (changed) {
            recordOrderTimelineEvent(
                context = context,
                orderId = orderId,
                title = "Rider Reached Pickup Gate",
                detail = "$riderName checked in at pickup location",
                actorRole = "RIDER"
            )
            MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        }
        return changed
    }

    fun adminForceReleaseOrderToSearching(
        context: Context,
        repository: com.example.data.repository.SharedOrderRepository,
        orderId: String,
        reason: String = "Emergency Manual Release by Admin"
    ): Boolean {
        val flow = getMutableOrdersFlow(repository) ?: return false

        var changed = false
        var oldRiderId: String? = null
        // Release is refused only for PICKED_UP, IN_TRANSIT, DELIVERED and CANCELLED. An order
        // already in SEARCHING_RIDER also matches and is rewritten.
        flow.value = flow.value.map { ord ->
            if (ord.orderId == orderId && ord.orderStatus != com.example.data.model.OrderStatus.PICKED_UP &&
                ord.orderStatus != com.example.data.model.OrderStatus.IN_TRANSIT &&
                ord.orderStatus != com.example.data.model.OrderStatus.DELIVERED &&
                ord.orderStatus != com.example.data.model.OrderStatus.CANCELLED
            ) {
                changed = true
                oldRiderId = ord.assignedRiderId
                
                // Add current assigned rider to excluded list to avoid direct re-loop
                val currentRejected = if (!oldRiderId.isNullOrBlank()) (ord.rejectedByRiderIds + oldRiderId!!).distinct() else ord.rejectedByRiderIds
                ord.copy(
                    orderStatus = com.example.data.model.OrderStatus.SEARCHING_RIDER,
                    assignedRiderId = null,
                    assignedRiderName = null,
                    assignedRiderPhone = null,
                    assignedRiderVehicle = null,
                    rejectedByRiderIds = currentRejected,
                    latestRiderQuickNote = "Admin Force-Released ($reason) — Searching new rider..."
                )
            } else ord
        }
        if (changed) {
            // Clearing the timer stops the synthetic wait entry from appearing for the next rider.
            clearWaitTimerForOrder(context, orderId)
            recordOrderTimelineEvent(
                context = context,
                orderId = orderId,
                title = "Admin Force-Released to Queue",
                detail = "Released from ${oldRiderId ?: "queue"} ($reason) — Re-searching nearby riders",
                actorRole = "ADMIN"
            )
            MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        }
        return changed
    }

    // The repository keeps its orders flow private, so it is reached through reflection
    @Suppress("UNCHECKED_CAST")
    private fun getMutableOrdersFlow(repository: SharedOrderRepository): MutableStateFlow<List<CustomerOrder>>? =
        runCatching {
            // The field name must match the repository's private property. If it is renamed, this
            // lookup fails, getOrNull returns null and every caller returns false or skips the
            // update.
            val field = SharedOrderRepository::class.java.getDeclaredField("_orders")
            field.isAccessible = true
            field.get(repository) as? MutableStateFlow<List<CustomerOrder>>
        }.getOrNull()

}
