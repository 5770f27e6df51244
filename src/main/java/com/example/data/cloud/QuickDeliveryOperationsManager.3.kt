package com.example.data.cloud

import android.content.Context
import android.content.SharedPreferences
import com.example.security.QuickDeliverySecurityGuard
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

// This part of QuickDeliveryOperationsManager holds the saved customer address handling,
// the active customer account switch, and the code that writes the manager's state to
// shared preferences.
//
// Members used here, declared in other parts:
//   private val _remoteFeatureFlags: MutableStateFlow<AdminRemoteFeatureFlags>
//   fun ensureLoaded(context: Context)
object QuickDeliveryOperationsManager {
    private const val PREFS_KEY = "quick_delivery_production_ops_prefs_v1"
    /**
     * Guards the active account key and the read-modify-write updates of the saved address list.
     */
    private val lock = Any()

    // ─── STATE vars ──────────────────────────────────────────────────────────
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
    private val _riderPayoutModePreference = MutableStateFlow("INSTANT_UPI")
    private val _timelineEventsByOrder = MutableStateFlow<Map<String, List<OrderTimelineEvent>>>(emptyMap())
    private val _unreachableByOrder = MutableStateFlow<Map<String, CustomerUnreachableRecord>>(emptyMap())
    private val _b2bAccounts = MutableStateFlow<List<B2bDukaanAccountRecord>>(emptyList())

    private val claimedReferralCodes = mutableSetOf<String>()
    private val creditedDisputeIds = mutableSetOf<String>()
    /**
     * Empty means no identified customer, and addresses then live under the unscoped prefs key.
     */
    private var activeCustomerAccountKey: String = ""

    /**
     * Switches the addresses pool based on the authenticated Customer!
     */
    fun setActiveCustomerAccount(context: Context, phone: String, email: String) {
        ensureLoaded(context)
        val cleanPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(phone)
        // A 10-digit sanitized phone wins over the email. Emails are trimmed and lowercased so
        // case differences share one pool. With neither, the key is empty and the unscoped pool is
        // used.
        val key = if (cleanPhone.length == 10) {
            cleanPhone
        } else if (email.isNotBlank()) {
            email.trim().lowercase(Locale.US)
        } else {
            ""
        }

        synchronized(lock) {
            // Reloads only when the account changes, so passing the same account again keeps the
            // in-memory list without re-reading prefs.
            if (activeCustomerAccountKey != key) {
                activeCustomerAccountKey = key
                val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
                // Addresses are stored under a key scoped to the account
                val addrPrefKey = if (key.isNotBlank()) "saved_customer_addresses_$key" else "saved_customer_addresses"
                val savedRaw = prefs.getString(addrPrefKey, null)
                
                _savedAddresses.value = if (!savedRaw.isNullOrBlank()) {
                    // Malformed JSON yields an empty list, and array entries that are not objects
                    // are skipped.
                    runCatching {
                        val arr = JSONArray(savedRaw)
                        (0 until arr.length()).mapNotNull { idx ->
                            arr.optJSONObject(idx)?.let { SavedCustomerAddress.fromJson(it) }
                        }
                    }.getOrElse { emptyList() }
                } else {
                    emptyList()
                }
            }
        }
    }

    // ─── PERSISTENCE ─────────────────────────────────────────────────────────
    private fun persist(context: Context) {
        // Any failure while building or writing is swallowed, and apply() writes asynchronously,
        // so nothing here reports whether the save reached disk.
        runCatching {
            val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
            val waitObj = JSONObject()
            _waitTimerStartByOrder.value.forEach { (id, t) -> waitObj.put(id, t) }
            val coordsObj = JSONObject()
            _riderLiveCoordsByOrder.value.forEach { (id, pair) ->
                val o = JSONObject()
                o.put("lat", pair.first)
                o.put("lng", pair.second)
                coordsObj.put(id, o)
            }
            // Must build the same key as setActiveCustomerAccount, or one account's addresses get
            // written where another account or the unscoped pool reads them.
            val addrPrefKey = if (activeCustomerAccountKey.isNotBlank()) "saved_customer_addresses_$activeCustomerAccountKey" else "saved_customer_addresses"
            // Only the last 300 timeline events across all orders are written, taken in the map's
            // iteration order after flattening.
            prefs.edit()
                .putString(addrPrefKey, JSONArray().apply { _savedAddresses.value.forEach { put(it.toJson()) } }.toString())
                .putString("admin_promo_coupons", JSONArray().apply { _promoCoupons.value.forEach { put(it.toJson()) } }.toString())
                .putString("rider_withdrawal_requests", JSONArray().apply { _withdrawalRequests.value.forEach { put(it.toJson()) } }.toString())
                .putString("support_tickets", JSONArray().apply { _supportTickets.value.forEach { put(it.toJson()) } }.toString())
                .putString("admin_remote_feature_flags_v1", _remoteFeatureFlags.value.toJson().toString())
                .putInt("customer_referral_wallet_bonus_inr", _customerWalletBonusInr.value)
                .putStringSet("customer_claimed_referral_codes", claimedReferralCodes.toSet())
                .putString("wait_timers_by_order_json", waitObj.toString())
                .putString("rider_live_coords_by_order_json", coordsObj.toString())
                .putString("cod_settlement_ledger_json", JSONArray().apply { _codSettlements.value.forEach { put(it.toJson()) } }.toString())
                .putString("order_dispute_refund_records_json", JSONArray().apply { _disputeRecords.value.forEach { put(it.toJson()) } }.toString())
                .putString("rider_doc_expiry_records_json", JSONArray().apply { _riderDocExpiries.value.values.forEach { put(it.toJson()) } }.toString())
                .putString("rider_payout_mode_pref", _riderPayoutModePreference.value)
                .putStringSet("credited_refund_dispute_ids", creditedDisputeIds.toSet())
                .putString("order_timeline_events_json", JSONArray().apply { _timelineEventsByOrder.value.values.flatten().takeLast(300).forEach { put(it.toJson()) } }.toString())
                .putString("customer_unreachable_records_json", JSONArray().apply { _unreachableByOrder.value.values.forEach { put(it.toJson()) } }.toString())
                .putString("b2b_dukaan_accounts_json", JSONArray().apply { _b2bAccounts.value.forEach { put(it.toJson()) } }.toString())
                .apply()
        }
    }

    fun saveCustomerAddress(
        context: Context,
        label: String,
        houseFlat: String,
        building: String,
        areaStreet: String,
        pinCode: String,
        landmark: String,
        lat: Double,
        lng: Double
    ): SavedCustomerAddress {
        ensureLoaded(context)
        
        // Blank labels fall back to "Saved Place", so repeated blank saves replace each other.
        val cleanLabel = label.trim().ifBlank { "Saved Place" }
        val addr = SavedCustomerAddress(
            id = "addr_${cleanLabel.lowercase(Locale.US)}_${System.currentTimeMillis() % 10000}",
            label = cleanLabel,
            houseFlat = houseFlat.trim(),
            building = building.trim(),
            areaStreet = areaStreet.trim(),
            pinCode = pinCode.trim(),
            landmark = landmark.trim(),
            lat = lat,
            lng = lng
        )
        
        synchronized(lock) {
            // Labels are unique ignoring case, so saving "home" replaces an existing "Home", and
            // the new address goes to the front.
            val currentList = _savedAddresses.value.filterNot { it.label.equals(cleanLabel, ignoreCase = true) }
            _savedAddresses.value = listOf(addr) + currentList
            // Persisting inside the lock keeps the written addresses in step with the list just
            // set.
            persist(context)
        }
        return addr
    }

    fun deleteSavedAddress(context: Context, id: String) {
        ensureLoaded(context)
        synchronized(lock) {
            // An unknown id leaves the list unchanged but still rewrites every stored key.
            _savedAddresses.value = _savedAddresses.value.filterNot { it.id == id }
            persist(context)
        }
    }
}
