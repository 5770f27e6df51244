package com.example.data.cloud

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the startup loader that restores saved operations state from shared preferences.
 */
object QuickDeliveryOperationsManager {
    /**
     * Renaming this file or any key below leaves previously saved data unread.
     */
    private const val PREFS = "quick_delivery_production_ops_prefs_v1"
    private const val KEY_ADMIN_EMAIL = "admin_signed_in_email"
    private const val KEY_ADDRESSES = "saved_customer_addresses"
    private const val KEY_COUPONS = "admin_promo_coupons"
    private const val KEY_WITHDRAWALS = "rider_withdrawal_requests"
    private const val KEY_TICKETS = "support_tickets"
    private const val KEY_ADMIN_FLAGS = "admin_remote_feature_flags_v1"
    private const val KEY_CUSTOMER_WALLET_BONUS = "customer_referral_wallet_bonus_inr"
    private const val KEY_CLAIMED_REFERRAL_CODES = "customer_claimed_referral_codes"
    private const val KEY_WAIT_TIMERS_BY_ORDER_JSON = "wait_timers_by_order_json"
    private const val KEY_RIDER_LIVE_LATLNG_BY_ORDER_JSON = "rider_live_coords_by_order_json"
    private const val KEY_COD_LEDGER = "cod_settlement_ledger_json"
    private const val KEY_DISPUTE_RECORDS = "order_dispute_refund_records_json"
    private const val KEY_RIDER_DOC_EXPIRIES = "rider_doc_expiry_records_json"
    private const val KEY_RIDER_PAYOUT_MODE_PREF = "rider_payout_mode_pref"
    private const val KEY_CREDITED_DISPUTE_IDS = "credited_refund_dispute_ids"
    private const val KEY_TIMELINE_EVENTS = "order_timeline_events_json"
    private const val KEY_UNREACHABLE_RECORDS = "customer_unreachable_records_json"
    private const val KEY_B2B_ACCOUNTS = "b2b_dukaan_accounts_json"

    private val _signedInAdminEmail = MutableStateFlow<String?>(null)
    private val _savedAddresses = MutableStateFlow<List<SavedCustomerAddress>>(emptyList())
    private val _promoCoupons = MutableStateFlow<List<AdminPromoCoupon>>(emptyList())
    private val _withdrawalRequests = MutableStateFlow<List<RiderWithdrawalRequest>>(emptyList())
    private val _supportTickets = MutableStateFlow<List<CustomerSupportTicket>>(emptyList())
    private val _customerWalletBonusInr = MutableStateFlow(0)
    private val _waitTimerStartByOrder = MutableStateFlow<Map<String, Long>>(emptyMap())
    private val _riderLiveCoordsByOrder = MutableStateFlow<Map<String, Pair<Double, Double>>>(emptyMap())
    private val _codSettlements = MutableStateFlow<List<RiderCodSettlementRecord>>(emptyList())
    private val _disputeRecords = MutableStateFlow<List<OrderDisputeRefundRecord>>(emptyList())
    private val _riderDocExpiries = MutableStateFlow<Map<String, RiderDocExpiryRecord>>(emptyMap())
    /**
     * This default must stay in step with the fallback used when loading the payout mode.
     */
    private val _riderPayoutModePreference = MutableStateFlow("INSTANT_UPI")
    private val _timelineEventsByOrder = MutableStateFlow<Map<String, List<OrderTimelineEvent>>>(emptyMap())
    private val _unreachableByOrder = MutableStateFlow<Map<String, CustomerUnreachableRecord>>(emptyMap())
    private val _b2bAccounts = MutableStateFlow<List<B2bDukaanAccountRecord>>(emptyList())

    private val lock = Any()
    private var loaded = false
    private val claimedReferralCodes = mutableSetOf<String>()
    private val creditedDisputeIds = mutableSetOf<String>()

    /**
     * Loads saved state only once per process. Concurrent callers block on the lock until the
     * first load finishes.
     */
    fun ensureLoaded(context: Context) {
        synchronized(lock) {
            if (loaded) return
            // The flag is set before loading, so a load that throws is never retried; later calls
            // return at once, even when state is only partly restored.
            loaded = true
            // One malformed JSON value aborts every section after it. Those sections keep their
            // defaults, and the exception is swallowed here.
            runCatching {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                _signedInAdminEmail.value = prefs.getString(KEY_ADMIN_EMAIL, null)
                prefs.getString(KEY_ADDRESSES, null)?.also { raw ->
                    val arr = JSONArray(raw)
                    // Array elements that are not JSON objects are skipped, not failed on. A
                    // missing key leaves the default empty list in place.
                    _savedAddresses.value = (0 until arr.length()).mapNotNull { idx ->
                        arr.optJSONObject(idx)?.let(SavedCustomerAddress::fromJson)
                    }
                }
                prefs.getString(KEY_COUPONS, null)?.also { raw ->
                    val arr = JSONArray(raw)
                    _promoCoupons.value = (0 until arr.length()).mapNotNull { idx ->
                        arr.optJSONObject(idx)?.let(AdminPromoCoupon::fromJson)
                    }
                }
                prefs.getString(KEY_WITHDRAWALS, null)?.also { raw ->
                    val arr = JSONArray(raw)
                    _withdrawalRequests.value = (0 until arr.length()).mapNotNull { idx ->
                        arr.optJSONObject(idx)?.let(RiderWithdrawalRequest::fromJson)
                    }
                }
                prefs.getString(KEY_TICKETS, null)?.also { raw ->
                    val arr = JSONArray(raw)
                    _supportTickets.value = (0 until arr.length()).mapNotNull { idx ->
                        arr.optJSONObject(idx)?.let(CustomerSupportTicket::fromJson)
                    }
                }
                prefs.getString(KEY_ADMIN_FLAGS, null)?.also { raw ->
                    val obj = JSONObject(raw)
                    val loadedFlags = AdminRemoteFeatureFlags.fromJson(obj)
                    _remoteFeatureFlags.value = loadedFlags
                    // Rewrite flags stored with an older schema in the current format
                    if (obj.optInt("flagsSchemaVersion", 1) < 3) {
                        prefs.edit().putString(KEY_ADMIN_FLAGS, loadedFlags.toJson().toString()).apply()
                    }
                }
                _customerWalletBonusInr.value =
                    prefs.getInt(KEY_CUSTOMER_WALLET_BONUS, 0).coerceAtLeast(0)
                // Copies the stored set into a set this object owns, so later edits never touch
                // the instance returned by preferences. Clearing first makes the result match
                // storage exactly.
                prefs.getStringSet(KEY_CLAIMED_REFERRAL_CODES, emptySet<String>())?.also { codes ->
                    claimedReferralCodes.clear()
                    claimedReferralCodes.addAll(codes)
                }
                
                // Restore platform runtime maps
                prefs.getString(KEY_WAIT_TIMERS_BY_ORDER_JSON, null)?.also { raw ->
                    val obj = JSONObject(raw)
                    val map = mutableMapOf<String, Long>()
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        val v = obj.optLong(k, 0L)
                        // Zero, negative and missing start times are dropped, so only timers with
                        // a real start survive.
                        if (v > 0L) map[k] = v
                    }
                    _waitTimerStartByOrder.value = map
                }
                
                prefs.getString(KEY_RIDER_LIVE_LATLNG_BY_ORDER_JSON, null)?.also { raw ->
                    val obj = JSONObject(raw)
                    val map = mutableMapOf<String, Pair<Double, Double>>()
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        // Entries whose value is not a JSON object are skipped.
                        val pairObj = obj.optJSONObject(k) ?: continue
                        val lat = pairObj.optDouble("lat", 0.0)
                        val lng = pairObj.optDouble("lng", 0.0)
                        // (0.0, 0.0) counts as no position and is dropped. A point with only one
                        // zero axis is kept, for example lat 0.0 with lng 77.5.
                        if (lat != 0.0 || lng != 0.0) {
                            map[k] = lat to lng
                        }
                    }
                    _riderLiveCoordsByOrder.value = map
                }

                prefs.getString(KEY_COD_LEDGER, null)?.also { raw ->
                    val arr = JSONArray(raw)
                    _codSettlements.value = (0 until arr.length()).mapNotNull { i ->
                        arr.optJSONObject(i)?.let(RiderCodSettlementRecord::fromJson)
                    }
                }

                prefs.getString(KEY_DISPUTE_RECORDS, null)?.also { raw ->
                    val arr = JSONArray(raw)
                    _disputeRecords.value = (0 until arr.length()).mapNotNull { i ->
                        arr.optJSONObject(i)?.let(OrderDisputeRefundRecord::fromJson)
                    }
                }

                prefs.getString(KEY_RIDER_DOC_EXPIRIES, null)?.also { raw ->
                    val arr = JSONArray(raw)
                    val map = mutableMapOf<String, RiderDocExpiryRecord>()
                    for (i in 0 until arr.length()) {
                        val rec = arr.optJSONObject(i)?.let(RiderDocExpiryRecord::fromJson) ?: continue
                        // Records with the same riderId overwrite each other, so the last one in
                        // the array wins.
                        map[rec.riderId] = rec
                    }
                    _riderDocExpiries.value = map
                }

                // Falls back to the same default as the initial state when the key is absent.
                _riderPayoutModePreference.value =
                    prefs.getString(KEY_RIDER_PAYOUT_MODE_PREF, "INSTANT_UPI")
                        ?: "INSTANT_UPI"
                prefs.getStringSet(KEY_CREDITED_DISPUTE_IDS, emptySet<String>())?.also { ids ->
                    creditedDisputeIds.clear()
                    creditedDisputeIds.addAll(ids)
                }
                
                // Load timeline events, grouped by order and sorted within each order
                prefs.getString(KEY_TIMELINE_EVENTS, null)?.also { raw ->
                    val arr = JSONArray(raw)
                    val list = mutableListOf<OrderTimelineEvent>()
                    for (i in 0 until arr.length()) {
                        val parsed = arr.optJSONObject(i)?.let(OrderTimelineEvent::fromJson) ?: continue
                        list.add(parsed)
                    }
                    // Orders keep their first-seen order. The sort is stable, so events with equal
                    // timestamps stay in stored order.
                    _timelineEventsByOrder.value = list.groupBy { it.orderId }.mapValues { (_, evts) -> evts.sortedBy { it.timestampMs } }
                }
                
                // Load unreachable records
                prefs.getString(KEY_UNREACHABLE_RECORDS, null)?.also { raw ->
                    val arr = JSONArray(raw)
                    val map = mutableMapOf<String, CustomerUnreachableRecord>()
                    for (i in 0 until arr.length()) {
                        val rec = arr.optJSONObject(i)?.let(CustomerUnreachableRecord::fromJson) ?: continue
                        // With a repeated orderId, the last record in the array wins.
                        map[rec.orderId] = rec
                    }
                    _unreachableByOrder.value = map
                }
                
                // Load B2B accounts
                prefs.getString(KEY_B2B_ACCOUNTS, null)?.also { raw ->
                    val arr = JSONArray(raw)
                    _b2bAccounts.value = (0 until arr.length()).mapNotNull { idx ->
                        arr.optJSONObject(idx)?.let(B2bDukaanAccountRecord::fromJson)
                    }
                }
            }
        }
    }

}
