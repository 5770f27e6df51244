package com.example.data.cloud

import android.content.Context
import com.example.data.repository.SharedOrderRepository
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.io.IOException

/**
 * Holds all quick-delivery ops state in StateFlows; every mutation in this merge happens under
 * lock so readers never see a half-merged snapshot.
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
    /**
     * Blank means no customer is active, and refunded disputes are then never credited.
     */
    private var activeCustomerAccountKey: String = ""
    /**
     * Dispute IDs already credited to the wallet, so a refund re-sent in later payloads adds its
     * amount only once.
     */
    private val creditedDisputeIds: MutableSet<String> = LinkedHashSet()

    /** Merge cloud payload — higher [updatedAtEpochMs] wins; persists if local state changed. */
    @Throws(IOException::class)
    fun mergeFromServerPayload(context: Context, root: JSONObject) {
        // Loads stored state first, so remote records are compared against persisted ones rather
        // than the empty defaults.
        ensureLoaded(context)
        var changed = false
        var flagsUpdated: AdminRemoteFeatureFlags? = null
        synchronized(lock) {
            // A missing key leaves that collection untouched, and local entries absent from the
            // payload are kept, so merging never deletes.
            root.optJSONArray("promoCoupons")?.let { arr ->
                val merged = _promoCoupons.value.associateBy { it.code }.toMutableMap()
                for (i in 0 until arr.length()) {
                    // Non-object entries and ones fromJson rejects are skipped rather than failing
                    // the whole merge.
                    val remote = AdminPromoCoupon.fromJson(arr.optJSONObject(i) ?: continue) ?: continue
                    val prev = merged[remote.code]
                    // Ties go to the remote copy and still set changed, so re-sending identical
                    // data triggers a persist.
                    if (prev == null || remote.updatedAtEpochMs >= prev.updatedAtEpochMs) {
                        merged[remote.code] = remote
                        changed = true
                    }
                }
                // Stored newest first.
                _promoCoupons.value = merged.values.sortedByDescending { it.updatedAtEpochMs }
            }
            root.optJSONArray("withdrawalRequests")?.let { arr ->
                val merged = _withdrawalRequests.value.associateBy { it.requestId }.toMutableMap()
                for (i in 0 until arr.length()) {
                    val remote = RiderWithdrawalRequest.fromJson(arr.optJSONObject(i) ?: continue) ?: continue
                    val prev = merged[remote.requestId]
                    if (prev == null || remote.updatedAtEpochMs >= prev.updatedAtEpochMs) {
                        merged[remote.requestId] = remote
                        changed = true
                    }
                }
                _withdrawalRequests.value = merged.values.sortedByDescending { it.updatedAtEpochMs }
            }
            root.optJSONArray("supportTickets")?.let { arr ->
                val merged = _supportTickets.value.associateBy { it.ticketId }.toMutableMap()
                for (i in 0 until arr.length()) {
                    val remote = CustomerSupportTicket.fromJson(arr.optJSONObject(i) ?: continue) ?: continue
                    val prev = merged[remote.ticketId]
                    if (prev == null || remote.updatedAtEpochMs >= prev.updatedAtEpochMs) {
                        merged[remote.ticketId] = remote
                        changed = true
                    }
                }
                _supportTickets.value = merged.values.sortedByDescending { it.updatedAtEpochMs }
            }
            root.optJSONArray("codSettlements")?.let { arr ->
                val merged = _codSettlements.value.associateBy { it.settlementId }.toMutableMap()
                for (i in 0 until arr.length()) {
                    val remote = RiderCodSettlementRecord.fromJson(arr.optJSONObject(i) ?: continue) ?: continue
                    val prev = merged[remote.settlementId]
                    if (prev == null || remote.updatedAtEpochMs >= prev.updatedAtEpochMs) {
                        merged[remote.settlementId] = remote
                        changed = true
                    }
                }
                _codSettlements.value = merged.values.sortedByDescending { it.updatedAtEpochMs }
            }
            root.optJSONArray("disputeRecords")?.let { arr ->
                val merged = _disputeRecords.value.associateBy { it.disputeId }.toMutableMap()
                for (i in 0 until arr.length()) {
                    val remote = OrderDisputeRefundRecord.fromJson(arr.optJSONObject(i) ?: continue) ?: continue
                    val prev = merged[remote.disputeId]
                    if (prev == null || remote.updatedAtEpochMs >= prev.updatedAtEpochMs) {
                        merged[remote.disputeId] = remote
                        changed = true
                    }
                    // Credit a refunded dispute once to the wallet of the active customer (last 10 phone digits).
                    if (remote.status == DisputeStatus.REFUNDED && remote.refundAmountInr > 0 &&
                        remote.disputeId !in creditedDisputeIds &&
                        activeCustomerAccountKey.isNotBlank()
                    ) {
                        // Keeps the last 10 digits, e.g. "00 12 3456-7890" becomes "1234567890";
                        // fewer digits are kept whole and will not match a 10-digit key.
                        val acct = remote.customerPhone.filter { it.isDigit() }.takeLast(10)
                        if (acct == activeCustomerAccountKey) {
                            creditedDisputeIds.add(remote.disputeId)
                            _customerWalletBonusInr.value = _customerWalletBonusInr.value + remote.refundAmountInr.toInt()
                            changed = true
                        }
                    }
                }
                _disputeRecords.value = merged.values.sortedByDescending { it.updatedAtEpochMs }
            }
            root.optJSONArray("riderDocExpiries")?.let { arr ->
                val merged = _riderDocExpiries.value.toMutableMap()
                for (i in 0 until arr.length()) {
                    val remote = RiderDocExpiryRecord.fromJson(arr.optJSONObject(i) ?: continue) ?: continue
                    val prev = merged[remote.riderId]
                    if (prev == null || remote.updatedAtEpochMs >= prev.updatedAtEpochMs) {
                        merged[remote.riderId] = remote
                        changed = true
                    }
                }
                _riderDocExpiries.value = merged
            }
            root.optJSONObject("remoteFeatureFlags")?.let { obj ->
                val remote = AdminRemoteFeatureFlags.fromJson(obj)
                val prev = _remoteFeatureFlags.value
                // Strictly newer only, unlike the record lists: an equal timestamp keeps the local
                // flags.
                if (remote.updatedAtEpochMs > prev.updatedAtEpochMs) {
                    _remoteFeatureFlags.value = remote
                    changed = true
                    // Captured here and applied only after the lock is released.
                    flagsUpdated = remote
                }
            }

            // Per-order ops timers (earliest start wins) + live coordinates.
            root.optJSONObject("waitTimerStartByOrder")?.let { obj ->
                val merged = _waitTimerStartByOrder.value.toMutableMap()
                obj.keys().forEach { orderId ->
                    val startMs = obj.optLong(orderId, 0L)
                    // Zero or missing starts are ignored. Keeping the earliest start means a later
                    // report cannot restart a running timer.
                    if (startMs > 0L) {
                        val prev = merged[orderId]
                        if (prev == null || startMs < prev) {
                            merged[orderId] = startMs
                            changed = true
                        }
                    }
                }
                _waitTimerStartByOrder.value = merged
            }
            root.optJSONObject("riderLiveCoordsByOrder")?.let { obj ->
                val merged = _riderLiveCoordsByOrder.value.toMutableMap()
                obj.keys().forEach { orderId ->
                    val coord = obj.optJSONObject(orderId) ?: return@forEach
                    val lat = coord.optDouble("lat", 0.0)
                    val lng = coord.optDouble("lng", 0.0)
                    // (0.0, 0.0) is treated as no fix. Otherwise remote coordinates replace local
                    // ones with no timestamp check and set changed even when equal.
                    if (lat != 0.0 || lng != 0.0) {
                        merged[orderId] = lat to lng
                        changed = true
                    }
                }
                _riderLiveCoordsByOrder.value = merged
            }
            root.optJSONArray("orderTimelineEvents")?.let { arr ->
                val merged = _timelineEventsByOrder.value
                    .mapValues { (_, list) -> list.toMutableList() }
                    .toMutableMap()
                for (i in 0 until arr.length()) {
                    val remote = OrderTimelineEvent.fromJson(arr.optJSONObject(i) ?: continue) ?: continue
                    val list = merged.getOrPut(remote.orderId) { mutableListOf() }
                    // Deduplicated by eventId within an order; an event already held is never
                    // replaced by a remote copy.
                    if (list.none { it.eventId == remote.eventId }) {
                        list.add(remote)
                        changed = true
                    }
                }
                // Each order's events are sorted oldest first, the reverse of the record lists
                // above.
                _timelineEventsByOrder.value = merged
                    .mapValues { (_, list) -> list.sortedBy { it.updatedAtEpochMs } }
            }
            root.optJSONArray("unreachableByOrder")?.let { arr ->
                val merged = _unreachableByOrder.value.toMutableMap()
                for (i in 0 until arr.length()) {
                    val remote = CustomerUnreachableRecord.fromJson(arr.optJSONObject(i) ?: continue) ?: continue
                    val prev = merged[remote.orderId]
                    if (prev == null || remote.updatedAtEpochMs >= prev.updatedAtEpochMs) {
                        merged[remote.orderId] = remote
                        changed = true
                    }
                }
                _unreachableByOrder.value = merged
            }
            root.optJSONArray("b2bAccounts")?.let { arr ->
                val merged = _b2bAccounts.value.associateBy { it.accountId }.toMutableMap()
                for (i in 0 until arr.length()) {
                    val remote = B2bDukaanAccountRecord.fromJson(arr.optJSONObject(i) ?: continue) ?: continue
                    val prev = merged[remote.accountId]
                    if (prev == null || remote.updatedAtEpochMs >= prev.updatedAtEpochMs) {
                        merged[remote.accountId] = remote
                        changed = true
                    }
                }
                _b2bAccounts.value = merged.values.sortedByDescending { it.updatedAtEpochMs }
            }
            // Persisted inside the lock, and only when at least one collection or the wallet
            // changed.
            if (changed) persist(context)
        }
        // Pricing overrides are pushed to the repository only when newer flags were accepted.
        flagsUpdated?.let { applyPricingOverridesFromFlags(it, SharedOrderRepository.getInstance(context)) }
    }
}
