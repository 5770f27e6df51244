package com.example.data.cloud

import android.content.Context
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.repository.SharedOrderRepository
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Shared store for ops state. Every mutation shown runs under lock and calls persist before
 * releasing it, so saved state matches the in-memory flows.
 */
object QuickDeliveryOperationsManager {
    private val lock = Any()

    private val _promoCoupons = MutableStateFlow<List<AdminPromoCoupon>>(emptyList())
    private val _withdrawalRequests = MutableStateFlow<List<RiderWithdrawalRequest>>(emptyList())
    private val _supportTickets = MutableStateFlow<List<CustomerSupportTicket>>(emptyList())
    private val _customerWalletBonusInr = MutableStateFlow(0)
    private val _waitTimerStartByOrder = MutableStateFlow<Map<String, Long>>(emptyMap())
    private val _riderLiveCoordsByOrder = MutableStateFlow<Map<String, Pair<Double, Double>>>(emptyMap())
    private val _codSettlements = MutableStateFlow<List<RiderCodSettlementRecord>>(emptyList())
    private val _disputeRecords = MutableStateFlow<List<OrderDisputeRefundRecord>>(emptyList())
    private val _riderDocExpiries = MutableStateFlow<Map<String, RiderDocExpiryRecord>>(emptyMap())
    private val _timelineEventsByOrder = MutableStateFlow<Map<String, List<OrderTimelineEvent>>>(emptyMap())
    private val _unreachableByOrder = MutableStateFlow<Map<String, CustomerUnreachableRecord>>(emptyMap())
    private val _b2bAccounts = MutableStateFlow<List<B2bDukaanAccountRecord>>(emptyList())

    fun consumeWalletBonus(context: Context, amountUsedInr: Int) {
        ensureLoaded(context)
        // Zero or negative amounts change nothing. An overdraw floors the bonus at 0, so using 80
        // against a balance of 50 leaves 0.
        if (amountUsedInr <= 0) return
        synchronized(lock) {
            val current = _customerWalletBonusInr.value
            _customerWalletBonusInr.value = (current - amountUsedInr).coerceAtLeast(0)
            persist(context)
        }
    }

    fun startWaitTimerAtPickup(context: Context, repository: SharedOrderRepository, orderId: String): Long {
        ensureLoaded(context)
        val now = synchronized(lock) {
            val existing = _waitTimerStartByOrder.value[orderId]
            // Repeat pickup taps return the first start time, so the wait clock never restarts for
            // an order that already has one.
            if (existing != null && existing > 0L) return@synchronized existing
            val value = System.currentTimeMillis()
            _waitTimerStartByOrder.value = _waitTimerStartByOrder.value + (orderId to value)
            persist(context)
            value
        }
        // The status moves only from RIDER_ASSIGNED. Orders already past that step keep their
        // status even though the timer call still returns a start time.
        getMutableOrdersFlow(repository)?.let { flow ->
            flow.value = flow.value.map { order ->
                if (order.orderId == orderId && order.orderStatus == OrderStatus.RIDER_ASSIGNED) {
                    order.copy(
                        orderStatus = OrderStatus.ARRIVED_AT_PICKUP,
                        statusNote = "Rider reached pickup gate — Wait timer started"
                    )
                } else order
            }
        }
        // This runs after the lock is released, so the sync does not run while lock is held.
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return now
    }

    fun clearWaitTimerForOrder(context: Context, orderId: String) {
        ensureLoaded(context)
        synchronized(lock) {
            // Persists only when something was actually removed.
            if (_waitTimerStartByOrder.value.containsKey(orderId)) {
                _waitTimerStartByOrder.value = _waitTimerStartByOrder.value - orderId
                persist(context)
            }
        }
    }

    fun computeWaitFeeInfo(orderId: String, flags: AdminRemoteFeatureFlags, nowMs: Long = System.currentTimeMillis()): WaitTimerFeeInfo? {
        val startedAt = _waitTimerStartByOrder.value[orderId] ?: return null
        if (startedAt <= 0L) return null
        // A start time later than nowMs counts as 0 elapsed rather than negative.
        val elapsedSec = ((nowMs - startedAt) / 1000L).coerceAtLeast(0L)
        val freeWaitSec = flags.freeWaitMinutes.coerceIn(1, 20) * 60L
        val overtimeSec = (elapsedSec - freeWaitSec).coerceAtLeast(0L)
        // Partial minutes round up. With 5 free minutes and 7m10s elapsed, overtime is 130 s,
        // billed as 3 minutes.
        val overtimeMins = if (overtimeSec > 0L) ((overtimeSec + 59L) / 60L).toInt() else 0
        // Both flag values are clamped, so a bad remote flag cannot make waiting free or cost more
        // than 50 per minute.
        val waitFeeInr = overtimeMins * flags.waitFeePerMinuteInr.coerceIn(1, 50)
        return WaitTimerFeeInfo(
            startedAt,
            elapsedSec,
            freeWaitSec,
            overtimeMins,
            waitFeeInr
        )
    }

    fun updateRiderCoordsForOrder(context: Context, orderId: String, lat: Double, lng: Double) {
        // (0,0) means no GPS fix and is never stored, matching the -1 return of
        // haversineDistanceKm.
        if (lat == 0.0 && lng == 0.0) return
        ensureLoaded(context)
        synchronized(lock) {
            val old = _riderLiveCoordsByOrder.value[orderId]
            // Skip updates for movements too small to matter
            if (old != null && kotlin.math.abs(old.first - lat) <= 0.00005 && kotlin.math.abs(old.second - lng) <= 0.00005) return
            _riderLiveCoordsByOrder.value = _riderLiveCoordsByOrder.value + (orderId to (lat to lng))
            persist(context)
        }
    }

    fun haversineDistanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Returns -1 as a sentinel when either point is exactly (0,0). Callers must check for a
        // negative result.
        if ((lat1 == 0.0 && lng1 == 0.0) || (lat2 == 0.0 && lng2 == 0.0)) return -1.0
        // Mean Earth radius in kilometres.
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2.0) * sin(dLng / 2.0)
        val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
        return r * c
    }

    fun computeLiveRiderEtaKmAndMins(order: CustomerOrder): Pair<Double, Int>? {
        val rider = _riderLiveCoordsByOrder.value[order.orderId] ?: return null
        // After pickup the ETA targets the drop address. Before pickup it targets the pickup
        // address.
        val useDrop = order.orderStatus == OrderStatus.PICKED_UP || order.orderStatus == OrderStatus.IN_TRANSIT
        val targetLat = if (useDrop) order.dropAddress.lat else order.pickupAddress.lat
        val targetLng = if (useDrop) order.dropAddress.lng else order.pickupAddress.lng
        val km = haversineDistanceKm(rider.first, rider.second, targetLat, targetLng)
        // Drops the unset sentinel and any distance over 120 km.
        if (km < 0.0 || km > 120.0) return null
        // Assumes 24 km/h. For example, 6 km gives 15 minutes, and the result is clamped to 1–90.
        val eta = ceil((km / 24.0) * 60.0).toInt().coerceIn(1, 90)
        return km to eta
    }

    fun exportOpsPayloadJson(): JSONObject {
        val out = JSONObject()
        val promoArr = JSONArray()
        _promoCoupons.value.forEach { promoArr.put(it.toJson()) }
        out.put("promoCoupons", promoArr)

        val withdrawalsArr = JSONArray()
        _withdrawalRequests.value.forEach { withdrawalsArr.put(it.toJson()) }
        out.put("withdrawalRequests", withdrawalsArr)

        val ticketsArr = JSONArray()
        _supportTickets.value.forEach { ticketsArr.put(it.toJson()) }
        out.put("supportTickets", ticketsArr)

        val codArr = JSONArray()
        _codSettlements.value.forEach { codArr.put(it.toJson()) }
        out.put("codSettlements", codArr)

        val disputeArr = JSONArray()
        _disputeRecords.value.forEach { disputeArr.put(it.toJson()) }
        out.put("disputeRecords", disputeArr)

        val docsArr = JSONArray()
        _riderDocExpiries.value.values.forEach { docsArr.put(it.toJson()) }
        out.put("riderDocExpiries", docsArr)

        // Flags are exported only once they have an update timestamp, so defaults are never sent
        // as if they were remote values.
        if (_remoteFeatureFlags.value.updatedAtEpochMs > 0L) {
            out.put("remoteFeatureFlags", _remoteFeatureFlags.value.toJson())
        }

        val waitObj = JSONObject()
        _waitTimerStartByOrder.value.forEach { (orderId, startedAt) -> waitObj.put(orderId, startedAt) }
        out.put("waitTimerStartByOrder", waitObj)

        val coordsObj = JSONObject()
        _riderLiveCoordsByOrder.value.forEach { (orderId, coords) ->
            coordsObj.put(orderId, JSONObject().apply {
                put("lat", coords.first)
                put("lng", coords.second)
            })
        }
        out.put("riderLiveCoordsByOrder", coordsObj)

        val timelineArr = JSONArray()
        _timelineEventsByOrder.value.values
            .flatten()
            .takeLast(300)
            .forEach { timelineArr.put(it.toJson()) }
        out.put("orderTimelineEvents", timelineArr)

        val unreachableArr = JSONArray()
        _unreachableByOrder.value.values.forEach { unreachableArr.put(it.toJson()) }
        out.put("unreachableByOrder", unreachableArr)

        val b2bArr = JSONArray()
        _b2bAccounts.value.forEach { b2bArr.put(it.toJson()) }
        out.put("b2bAccounts", b2bArr)
        return out
    }

}
