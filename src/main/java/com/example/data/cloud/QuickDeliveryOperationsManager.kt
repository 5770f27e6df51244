/*
 * Keeps the delivery app's operational state in one process-wide singleton and saves it to one
 * shared-preferences file. That state covers customer addresses and wallet bonus, admin coupons,
 * flags and session, rider withdrawals, COD settlements, disputes, document expiries, per-order
 * wait timers, live rider coordinates, timelines, unreachable reports and B2B accounts. Each
 * section sits in a private MutableStateFlow and is exposed read-only. Callers must run
 * ensureLoaded first, and most public methods do so themselves. Most mutators change a flow under
 * one lock and then call persist, which writes a full snapshot; many then trigger
 * MultiPhoneLiveSyncManager. exportOpsPayloadJson and mergeFromServerPayload move the shared
 * sections to and from a cloud JSON payload.
 */
package com.example.data.cloud

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.CustomerOrder
import com.example.data.model.DeliveryProof
import com.example.data.model.OrderStatus
import com.example.data.model.PickupProof
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository
import com.example.security.QuickDeliverySecurityGuard
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

// Preference keys, in-memory state flows for customer, rider and admin data, and the admin
// email allowlist.
object QuickDeliveryOperationsManager {
    /**
     * Preferences file name. PREFS, PREFS_KEY and PROD_OPS_PREFS_NAME further down hold the same
     * text, so the loader, persist and the admin session methods all reach one file. Changing one
     * of the four strings without the others would split the data across two files.
     */
    private const val PREFS_NAME = "quick_delivery_production_ops_prefs_v1"
    /**
     * ensureLoaded reads this key unscoped. setActiveCustomerAccount and persist add the suffix
     * "_<accountKey>" whenever an account key is set, so each identified customer gets a separate
     * address list.
     */
    private const val KEY_SAVED_ADDRESSES = "saved_customer_addresses"
    private const val KEY_PROMO_COUPONS = "admin_promo_coupons"
    private const val KEY_SUPPORT_TICKETS = "support_tickets"
    private const val KEY_CLAIMED_REFERRAL_CODES = "customer_claimed_referral_codes"
    /**
     * Written only by saveSignedInAdminSession and removed only by signOutAdminSession; persist
     * never touches it.
     */
    private const val KEY_ADMIN_ALLOWLIST_EMAIL = "admin_signed_in_email"
    private const val KEY_REMOTE_FEATURE_FLAGS = "admin_remote_feature_flags_v1"
    /**
     * Stored as a whole-rupee Int; fractional refund amounts are truncated before they are added
     * to it.
     */
    private const val KEY_CUSTOMER_WALLET_BONUS = "customer_referral_wallet_bonus_inr"
    private const val KEY_WITHDRAWALS = "rider_withdrawal_requests"
    /**
     * persist writes these section keys as string literals instead of through the constants, so a
     * rename has to be made in both places or ensureLoaded will read a key that is never written.
     */
    private const val KEY_WAIT_TIMERS_BY_ORDER = "wait_timers_by_order_json"
    private const val KEY_RIDER_COORDS_BY_ORDER = "rider_live_coords_by_order_json"
    private const val KEY_COD_SETTLEMENTS = "cod_settlement_ledger_json"
    private const val KEY_DISPUTE_RECORDS = "order_dispute_refund_records_json"
    private const val KEY_CREDITED_DISPUTE_IDS = "credited_refund_dispute_ids"
    private const val KEY_RIDER_DOC_EXPIRIES = "rider_doc_expiry_records_json"
    private const val KEY_RIDER_PAYOUT_MODE = "rider_payout_mode_pref"
    private const val KEY_TIMELINE_EVENTS = "order_timeline_events_json"
    private const val KEY_UNREACHABLE_RECORDS = "customer_unreachable_records_json"
    private const val KEY_B2B_ACCOUNTS = "b2b_dukaan_accounts_json"

    /**
     * Read and written only inside synchronized(lock), so exactly one caller performs the load.
     */
    private var loaded: Boolean = false
    /**
     * Monitor shared by ensureLoaded and most mutators. persist runs while it is held, so the
     * snapshot it writes cannot mix a half-applied change from another thread. JVM monitors are
     * reentrant, so a method that holds it can still call ensureLoaded.
     */
    private val lock = Any()
    /**
     * Empty means no identified customer, and addresses then live under the unscoped prefs key.
     * Blank means no customer is active, and refunded disputes are then never credited.
     */
    private var activeCustomerAccountKey: String = ""

    // ─── STATE vars ──────────────────────────────────────────────────────────
    private val _savedAddresses = MutableStateFlow<List<SavedCustomerAddress>>(emptyList())
    /**
     * Addresses of the active customer account only, newest first. saveCustomerAddress prepends,
     * and a new label replaces any address with the same label regardless of case.
     */
    val savedAddresses: StateFlow<List<SavedCustomerAddress>> = _savedAddresses.asStateFlow()

    private val _promoCoupons = MutableStateFlow<List<AdminPromoCoupon>>(emptyList())
    /**
     * Each coupon code appears once. Local upserts put the changed coupon first; a server merge
     * re-sorts the list by updatedAtEpochMs, newest first.
     */
    val promoCoupons: StateFlow<List<AdminPromoCoupon>> = _promoCoupons.asStateFlow()

    private val _withdrawalRequests = MutableStateFlow<List<RiderWithdrawalRequest>>(emptyList())
    /**
     * Newest request first. Local submits prepend, and mergeFromServerPayload re-sorts by
     * updatedAtEpochMs descending.
     */
    val withdrawalRequests: StateFlow<List<RiderWithdrawalRequest>> = _withdrawalRequests.asStateFlow()

    private val _supportTickets = MutableStateFlow<List<CustomerSupportTicket>>(emptyList())
    val supportTickets: StateFlow<List<CustomerSupportTicket>> = _supportTickets.asStateFlow()

    private val _signedInAdminEmail = MutableStateFlow<String?>(null)
    /**
     * Null when no admin is signed in; otherwise the trimmed, lowercased email given to
     * saveSignedInAdminSession.
     */
    val signedInAdminEmail: StateFlow<String?> = _signedInAdminEmail.asStateFlow()

    private val _remoteFeatureFlags = MutableStateFlow(AdminRemoteFeatureFlags())
    /**
     * Replaced from the server only when the remote updatedAtEpochMs is strictly greater, unlike
     * the record lists, where a tie also goes to the remote copy.
     */
    val remoteFeatureFlags: StateFlow<AdminRemoteFeatureFlags> = _remoteFeatureFlags.asStateFlow()

    private val _customerWalletBonusInr = MutableStateFlow(0)
    /**
     * Kept at zero or above by ensureLoaded and consumeWalletBonus. Referral claims add to it, and
     * so do refunded disputes credited to the active account.
     */
    val customerWalletBonusInr: StateFlow<Int> = _customerWalletBonusInr.asStateFlow()

    private val _waitTimerStartByOrder = MutableStateFlow<Map<String, Long>>(emptyMap()) // OrderId to Epoch Ms
    /**
     * Only positive start times are stored. When a server payload holds another start for the same
     * order, the earlier of the two is kept.
     */
    val waitTimerStartByOrder: StateFlow<Map<String, Long>> = _waitTimerStartByOrder.asStateFlow()

    /** orderId -> (lat, lng). */
    private val _riderLiveCoordsByOrder = MutableStateFlow<Map<String, Pair<Double, Double>>>(emptyMap())
    /**
     * (0.0, 0.0) means no fix: updateRiderCoordsForOrder ignores it and the loader and merge skip
     * it, so it is never stored.
     */
    val riderLiveCoordsByOrder: StateFlow<Map<String, Pair<Double, Double>>> = _riderLiveCoordsByOrder.asStateFlow()

    private val _codSettlements = MutableStateFlow<List<RiderCodSettlementRecord>>(emptyList())
    /**
     * Newest settlement first; settledCodAmountForRider sums this list per rider.
     */
    val codSettlements: StateFlow<List<RiderCodSettlementRecord>> = _codSettlements.asStateFlow()

    private val _disputeRecords = MutableStateFlow<List<OrderDisputeRefundRecord>>(emptyList())
    /**
     * Created OPEN with zero refund by submitOrderDispute; processDisputeRefundByAdmin sets
     * REFUNDED or REJECTED.
     */
    val disputeRecords: StateFlow<List<OrderDisputeRefundRecord>> = _disputeRecords.asStateFlow()

    private val _riderDocExpiries = MutableStateFlow<Map<String, RiderDocExpiryRecord>>(emptyMap())
    /**
     * Keyed by riderId, so each rider has one record; every write replaces the whole record.
     */
    val riderDocExpiries: StateFlow<Map<String, RiderDocExpiryRecord>> = _riderDocExpiries.asStateFlow()

    /**
     * Holds "INSTANT_UPI" until another mode is assigned.
     * This default must stay in step with the fallback used when loading the payout mode.
     */
    private val _riderPayoutModePreference = MutableStateFlow("INSTANT_UPI") // INSTANT_UPI, WEEKLY_AUTO
    /**
     * Only the two mode strings are written by the setters. ensureLoaded accepts whatever text is
     * stored.
     */
    val riderPayoutModePreference: StateFlow<String> = _riderPayoutModePreference.asStateFlow()

    private val _timelineEventsByOrder = MutableStateFlow<Map<String, List<OrderTimelineEvent>>>(emptyMap()) // OrderId to List of Timeline Events
    /**
     * Each order's list is sorted by createdAtEpochMs, oldest first. persist and export keep at
     * most 300 events in total.
     */
    val timelineEventsByOrder: StateFlow<Map<String, List<OrderTimelineEvent>>> = _timelineEventsByOrder.asStateFlow()

    private val _unreachableByOrder = MutableStateFlow<Map<String, CustomerUnreachableRecord>>(emptyMap())
    /**
     * One record per order; a later report for the same order replaces the earlier one.
     */
    val unreachableByOrder: StateFlow<Map<String, CustomerUnreachableRecord>> = _unreachableByOrder.asStateFlow()

    private val _b2bAccounts = MutableStateFlow<List<B2bDukaanAccountRecord>>(emptyList())
    /**
     * Identified by accountId. The phone number decides whether registerOrUpdateB2bDukaanRequest
     * updates a record or creates one.
     */
    val b2bAccounts: StateFlow<List<B2bDukaanAccountRecord>> = _b2bAccounts.asStateFlow()

    /**
     * Normalized invite codes that were already redeemed. claimReferralBonus refuses any new code
     * once this set holds one entry.
     */
    private val claimedReferralCodes: MutableSet<String> = LinkedHashSet()
    /**
     * Each id is held at most once, in the order it was first added.
     * Dispute IDs already credited to the wallet, so a refund re-sent in later payloads adds its
     * amount only once.
     */
    private val creditedDisputeIds: MutableSet<String> = LinkedHashSet()

    /**
     * isEmailAllowlistedForAdmin checks a trimmed, lowercased email against these entries by exact
     * string equality, so an entry containing uppercase letters could never match.
     */
    val ALLOWED_ADMIN_EMAILS = setOf(
        "owner.admin@mail.example",
        "admin@ops-portal.example",
        "admin@ops-console.example"
    )

    /**
     * Holds the startup loader that restores saved operations state from shared preferences.
     */

    private const val PREFS = "quick_delivery_production_ops_prefs_v1"
    /**
     * These aliases repeat key strings declared above, and ensureLoaded reads through them; all
     * spellings of a key must stay identical or a section silently loads empty.
     */
    private const val KEY_ADMIN_EMAIL = "admin_signed_in_email"
    private const val KEY_ADDRESSES = "saved_customer_addresses"
    private const val KEY_COUPONS = "admin_promo_coupons"
    private const val KEY_TICKETS = "support_tickets"
    private const val KEY_ADMIN_FLAGS = "admin_remote_feature_flags_v1"
    private const val KEY_WAIT_TIMERS_BY_ORDER_JSON = "wait_timers_by_order_json"
    private const val KEY_RIDER_LIVE_LATLNG_BY_ORDER_JSON = "rider_live_coords_by_order_json"
    private const val KEY_COD_LEDGER = "cod_settlement_ledger_json"
    private const val KEY_RIDER_PAYOUT_MODE_PREF = "rider_payout_mode_pref"

    /**
     * Restores every section from preferences once per process. Each public mutator calls this
     * first, because persist writes a full snapshot: a mutation made before loading would
     * overwrite saved sections with empty defaults. Every section is parsed independently. A
     * missing key leaves that flow at its default, and a key that fails to parse as JSON is
     * skipped.
     */
    fun ensureLoaded(context: Context) {
        synchronized(lock) {
            if (loaded) return
            // The flag is set before parsing starts, so a loader that fails partway is not
            // retried; sections read before the failure keep their values and the rest stay at
            // defaults.
            loaded = true
            // A malformed JSON value leaves only its own section at the default; other sections
            // still load, and any other exception is swallowed here.
            runCatching {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // The admin session is restored here but never rewritten by persist; only the two
                // session methods change it on disk.
                _signedInAdminEmail.value = prefs.getString(KEY_ADMIN_EMAIL, null)
                // Reads the unscoped address list. An identified customer's own list replaces it
                // once setActiveCustomerAccount runs with a non-empty key.
                prefs.getString(KEY_ADDRESSES, null)?.also { raw ->
                    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return@also
                    // mapNotNull drops entries that are not objects and entries for which fromJson
                    // yields null. An array of three items with one bad entry loads as two
                    // addresses.
                    _savedAddresses.value = (0 until arr.length()).mapNotNull { idx ->
                        arr.optJSONObject(idx)?.let(SavedCustomerAddress::fromJson)
                    }
                }
                prefs.getString(KEY_COUPONS, null)?.also { raw ->
                    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return@also
                    _promoCoupons.value = (0 until arr.length()).mapNotNull { idx ->
                        arr.optJSONObject(idx)?.let(AdminPromoCoupon::fromJson)
                    }
                }
                prefs.getString(KEY_WITHDRAWALS, null)?.also { raw ->
                    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return@also
                    _withdrawalRequests.value = (0 until arr.length()).mapNotNull { idx ->
                        arr.optJSONObject(idx)?.let(RiderWithdrawalRequest::fromJson)
                    }
                }
                prefs.getString(KEY_TICKETS, null)?.also { raw ->
                    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return@also
                    _supportTickets.value = (0 until arr.length()).mapNotNull { idx ->
                        arr.optJSONObject(idx)?.let(CustomerSupportTicket::fromJson)
                    }
                }
                prefs.getString(KEY_ADMIN_FLAGS, null)?.also { raw ->
                    val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return@also
                    // The parsed flags are used even when the stored JSON uses an older schema;
                    // any conversion happens inside fromJson.
                    val loadedFlags = AdminRemoteFeatureFlags.fromJson(obj)
                    _remoteFeatureFlags.value = loadedFlags
                    // Rewrite flags stored with an older schema in the current format
                    if (obj.optInt("flagsSchemaVersion", 1) < 3) {
                        prefs.edit().putString(KEY_ADMIN_FLAGS, loadedFlags.toJson().toString()).apply()
                    }
                }
                _customerWalletBonusInr.value =
                    prefs.getInt(KEY_CUSTOMER_WALLET_BONUS, 0).coerceAtLeast(0)
                // The in-memory set is cleared and refilled rather than replaced, because
                // claimedReferralCodes is a val.
                prefs.getStringSet(KEY_CLAIMED_REFERRAL_CODES, emptySet<String>())?.also { codes ->
                    claimedReferralCodes.clear()
                    claimedReferralCodes.addAll(codes)
                }
                
                // Restore platform runtime maps
                prefs.getString(KEY_WAIT_TIMERS_BY_ORDER_JSON, null)?.also { raw ->
                    val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return@also
                    val map = mutableMapOf<String, Long>()
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        val v = obj.optLong(k, 0L)
                        // optLong returns 0 for a missing or non-numeric value, and only positive
                        // values are kept. An entry holding "abc" or -5 is dropped.
                        if (v > 0L) map[k] = v
                    }
                    _waitTimerStartByOrder.value = map
                }
                
                prefs.getString(KEY_RIDER_LIVE_LATLNG_BY_ORDER_JSON, null)?.also { raw ->
                    val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return@also
                    val map = mutableMapOf<String, Pair<Double, Double>>()
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        // Entries that are not nested objects are skipped without stopping the
                        // loop.
                        val pairObj = obj.optJSONObject(k) ?: continue
                        val lat = pairObj.optDouble("lat", 0.0)
                        val lng = pairObj.optDouble("lng", 0.0)
                        // A point where both values default to 0.0 means no fix. Dropping it
                        // matches updateRiderCoordsForOrder, which never records (0, 0).
                        if (lat != 0.0 || lng != 0.0) {
                            map[k] = lat to lng
                        }
                    }
                    _riderLiveCoordsByOrder.value = map
                }

                prefs.getString(KEY_COD_LEDGER, null)?.also { raw ->
                    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return@also
                    _codSettlements.value = (0 until arr.length()).mapNotNull { i ->
                        arr.optJSONObject(i)?.let(RiderCodSettlementRecord::fromJson)
                    }
                }

                prefs.getString(KEY_DISPUTE_RECORDS, null)?.also { raw ->
                    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return@also
                    _disputeRecords.value = (0 until arr.length()).mapNotNull { i ->
                        arr.optJSONObject(i)?.let(OrderDisputeRefundRecord::fromJson)
                    }
                }

                prefs.getString(KEY_RIDER_DOC_EXPIRIES, null)?.also { raw ->
                    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return@also
                    val map = mutableMapOf<String, RiderDocExpiryRecord>()
                    for (i in 0 until arr.length()) {
                        val rec = arr.optJSONObject(i)?.let(RiderDocExpiryRecord::fromJson) ?: continue
                        // Records are keyed by riderId, so if the stored array holds two records
                        // for one rider, the later one wins.
                        map[rec.riderId] = rec
                    }
                    _riderDocExpiries.value = map
                }

                // The stored string is taken as is; only setRiderPayoutModePreference and
                // submitRiderWithdrawalRequest restrict mode text to the two known values.
                _riderPayoutModePreference.value =
                    prefs.getString(KEY_RIDER_PAYOUT_MODE_PREF, "INSTANT_UPI")
                        ?: "INSTANT_UPI"
                prefs.getStringSet(KEY_CREDITED_DISPUTE_IDS, emptySet<String>())?.also { ids ->
                    creditedDisputeIds.clear()
                    // Restoring this set keeps a dispute refund from being credited again after a
                    // restart when the same REFUNDED record arrives in a later server payload.
                    creditedDisputeIds.addAll(ids)
                }
                
                // Load timeline events, grouped by order and sorted within each order
                prefs.getString(KEY_TIMELINE_EVENTS, null)?.also { raw ->
                    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return@also
                    val list = mutableListOf<OrderTimelineEvent>()
                    for (i in 0 until arr.length()) {
                        val parsed = arr.optJSONObject(i)?.let(OrderTimelineEvent::fromJson) ?: continue
                        list.add(parsed)
                    }
                    // Events are grouped by orderId and each group is sorted by time. Stored
                    // events for order A at t=5 and t=2 load as [t=2, t=5].
                    _timelineEventsByOrder.value = list.groupBy { it.orderId }.mapValues { (_, evts) -> evts.sortedBy { it.createdAtEpochMs } }
                }
                
                // Load unreachable records
                prefs.getString(KEY_UNREACHABLE_RECORDS, null)?.also { raw ->
                    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return@also
                    val map = mutableMapOf<String, CustomerUnreachableRecord>()
                    for (i in 0 until arr.length()) {
                        val rec = arr.optJSONObject(i)?.let(CustomerUnreachableRecord::fromJson) ?: continue
                        // One record per order; if the stored array repeats an orderId, the later
                        // entry wins.
                        map[rec.orderId] = rec
                    }
                    _unreachableByOrder.value = map
                }
                
                // Load B2B accounts
                prefs.getString(KEY_B2B_ACCOUNTS, null)?.also { raw ->
                    val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return@also
                    // Stored order is kept as is; mergeFromServerPayload re-sorts newest first
                    // whenever the server payload carries a B2B section.
                    _b2bAccounts.value = (0 until arr.length()).mapNotNull { idx ->
                        arr.optJSONObject(idx)?.let(B2bDukaanAccountRecord::fromJson)
                    }
                }
            }
        }
    }

    // This part of QuickDeliveryOperationsManager holds the saved customer address handling,
    // the active customer account switch, and the code that writes the manager's state to
    // shared preferences.
    //
    // Members used here, declared in other parts:
    //   private val _remoteFeatureFlags: MutableStateFlow<AdminRemoteFeatureFlags>
    //   fun ensureLoaded(context: Context)

    private const val PREFS_KEY = "quick_delivery_production_ops_prefs_v1"

    /**
     * Switches the addresses pool based on the authenticated Customer!
     */
    fun setActiveCustomerAccount(context: Context, phone: String, email: String) {
        // Loading runs before the key switch so that the loader's unscoped address list is read
        // first and can then be replaced by the account list below.
        ensureLoaded(context)
        val cleanPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(phone)
        // The account key is the sanitized phone when it has exactly 10 characters. Otherwise it
        // is the trimmed, lowercased email, and "" when the email is blank. An email key with
        // uppercase letters and surrounding spaces becomes its trimmed lowercase form; a
        // 9-character phone falls through to the email.
        val key = if (cleanPhone.length == 10) {
            cleanPhone
        } else if (email.isNotBlank()) {
            email.trim().lowercase(Locale.US)
        } else {
            ""
        }

        synchronized(lock) {
            // Addresses reload only when the key actually changes, so calling this again for the
            // same customer keeps the in-memory list. The previous account's list loses nothing,
            // because persist wrote it after each change.
            if (activeCustomerAccountKey != key) {
                activeCustomerAccountKey = key
                val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
                // Addresses are stored under a key scoped to the account
                val addrPrefKey = if (key.isNotBlank()) "saved_customer_addresses_$key" else "saved_customer_addresses"
                val savedRaw = prefs.getString(addrPrefKey, null)
                
                // A blank, missing or unparsable value gives an empty list; the account list is
                // never merged with the unscoped one.
                _savedAddresses.value = if (!savedRaw.isNullOrBlank()) {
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
        // Writes a full snapshot of every section except the admin session in one editor and
        // commits it with apply(). Any exception is swallowed, so that write is skipped and the
        // in-memory state stays ahead of disk until the next successful persist. Callers hold the
        // lock while calling it.
        runCatching {
            val prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
            val waitObj = JSONObject()
            // Wait timers become a flat JSON object of orderId to start epoch ms, the same shape
            // ensureLoaded parses.
            _waitTimerStartByOrder.value.forEach { (id, t) -> waitObj.put(id, t) }
            val coordsObj = JSONObject()
            // Each coordinate becomes {"lat": ..., "lng": ...}, the shape both the loader and
            // mergeFromServerPayload read back.
            _riderLiveCoordsByOrder.value.forEach { (id, pair) ->
                val o = JSONObject()
                o.put("lat", pair.first)
                o.put("lng", pair.second)
                coordsObj.put(id, o)
            }
            // The address key is taken from the active account when the write happens, so a list
            // edited after an account switch lands under the new account's key.
            val addrPrefKey = if (activeCustomerAccountKey.isNotBlank()) "saved_customer_addresses_$activeCustomerAccountKey" else "saved_customer_addresses"
            // All sections go into one editor before apply(). Timeline events are flattened across
            // orders in map iteration order, and takeLast(300) keeps the last 300 of that
            // sequence.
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

    /**
     * Adds an address for the active account and returns it. A label that is blank after trimming
     * becomes "Saved Place". The id combines the lowercased label with the current epoch ms modulo
     * 10000, so label "Home" saved at an epoch ending in 123456 gets id "addr_home_3456".
     */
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
        
        // Trimming first means " Home " and "Home" count as the same label in the duplicate check
        // below.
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
            // Labels compare without case, so saving "HOME" replaces an existing "home". The new
            // address always goes to the front of the list.
            val currentList = _savedAddresses.value.filterNot { it.label.equals(cleanLabel, ignoreCase = true) }
            _savedAddresses.value = listOf(addr) + currentList
            persist(context)
        }
        return addr
    }

    /**
     * Removes the address with this id. An unknown id leaves the list unchanged, but the snapshot
     * is still written.
     */
    fun deleteSavedAddress(context: Context, id: String) {
        ensureLoaded(context)
        synchronized(lock) {
            _savedAddresses.value = _savedAddresses.value.filterNot { it.id == id }
            persist(context)
        }
    }

    /*
     * Admin-side operations for promo coupons, rider withdrawals, support tickets,
     * admin sessions and remote feature flags.
     */

    private const val PROD_OPS_PREFS_NAME = "quick_delivery_production_ops_prefs_v1"

    private const val KEY_ADMIN_SESSION = "admin_signed_in_email"

    /**
     * Creates or replaces a coupon and returns it, or returns null when the code is too short. The
     * code is trimmed, uppercased and stripped to letters and digits, so " save-20 " becomes
     * "SAVE20" and "a-b" (2 characters) is rejected.
     */
    fun upsertPromoCouponFromAdmin(
        context: Context,
        code: String,
        discountPercent: Int,
        maxDiscountInr: Int,
        flatDiscountInr: Int,
        description: String,
        isActive: Boolean
    ): AdminPromoCoupon? {
        ensureLoaded(context)
        val cleanCode = code.trim().uppercase().filter { it.isLetterOrDigit() }
        if (cleanCode.length < 3) return null

        // Inputs are clamped rather than rejected: a 70 percent discount is saved as 50, a maximum
        // of 5 as 10, and a flat discount of 300 as 200.
        val validPercent = discountPercent.coerceIn(0, 50)
        val validMax = maxDiscountInr.coerceIn(10, 500)
        val validFlat = flatDiscountInr.coerceIn(0, 200)
        val desc = description.trim().ifBlank { "Admin Instant Offer" }

        val now = System.currentTimeMillis()
        val coupon = AdminPromoCoupon(
            code = cleanCode,
            discountPercent = validPercent,
            maxDiscountInr = validMax,
            flatDiscountInr = validFlat,
            description = desc,
            isActive = isActive,
            updatedAtEpochMs = now
        )

        synchronized(lock) {
            // Any coupon with the same code is dropped and the new one goes first, so each code
            // appears once.
            val filtered = _promoCoupons.value.filterNot { it.code == cleanCode }
            _promoCoupons.value = listOf(coupon) + filtered
            persist(context)
        }
        return coupon
    }

    /**
     * Flips isActive for the matching coupon and restamps updatedAtEpochMs so the change wins a
     * later server merge. The code is compared without normalization, so callers must pass the
     * stored uppercase form. An unknown code changes nothing but still persists.
     */
    fun togglePromoCouponStatus(context: Context, code: String) {
        ensureLoaded(context)
        synchronized(lock) {
            _promoCoupons.value = _promoCoupons.value.map { coupon ->
                if (coupon.code == code) {
                    coupon.copy(isActive = !coupon.isActive, updatedAtEpochMs = System.currentTimeMillis())
                } else coupon
            }
            persist(context)
        }
    }

    /**
     * Uses the same normalization as upsertPromoCouponFromAdmin, so "save-20" finds an active
     * "SAVE20". It reads memory without calling ensureLoaded, so it returns null before anything
     * has loaded the state.
     */
    fun findActiveCoupon(code: String): AdminPromoCoupon? {
        val cleanCode = code.trim().uppercase().filter { it.isLetterOrDigit() }
        return _promoCoupons.value.firstOrNull { it.code == cleanCode && it.isActive }
    }

    /**
     * Only "WEEKLY_AUTO", in any case, selects weekly payout; any other text, such as "monthly",
     * is saved as "INSTANT_UPI".
     */
    fun setRiderPayoutModePreference(context: Context, mode: String) {
        ensureLoaded(context)
        val validMode = if (mode.uppercase() == "WEEKLY_AUTO") "WEEKLY_AUTO" else "INSTANT_UPI"
        synchronized(lock) {
            _riderPayoutModePreference.value = validMode
            persist(context)
        }
    }

    /**
     * Queues a PENDING payout request, newest first, and returns it, or null when validation
     * fails. Mode text is normalized like setRiderPayoutModePreference, and the id is "WD-" plus
     * the current epoch ms.
     */
    fun submitRiderWithdrawalRequest(
        context: Context,
        riderId: String,
        riderName: String,
        riderPhone: String,
        amountInr: Double,
        payoutDestination: String, // UPI ID or Bank Account
        payoutMode: String = _riderPayoutModePreference.value
    ): RiderWithdrawalRequest? {
        ensureLoaded(context)
        // Both limits are inclusive: 49.99 is rejected and 50.0 accepted, and a destination needs
        // at least 5 characters after trimming.
        if (amountInr < 50.0 || payoutDestination.trim().length < 5) return null

        val now = System.currentTimeMillis()
        // The label is formatted in the device's default time zone with US month names, for
        // display only; merges compare updatedAtEpochMs.
        val requestedAtLabel = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(now))

        val mode = if (payoutMode.uppercase() == "WEEKLY_AUTO") "WEEKLY_AUTO" else "INSTANT_UPI"

        val id = "WD-$now"

        val request = RiderWithdrawalRequest(
            requestId = id,
            riderId = riderId,
            riderName = riderName.ifBlank { "Rider Partner" },
            riderPhone = riderPhone,
            amountInr = amountInr,
            payoutDestination = payoutDestination.trim(),
            payoutMode = mode,
            status = WithdrawalStatus.PENDING,
            createdAtLabel = requestedAtLabel,
            updatedAtEpochMs = now
        )

        synchronized(lock) {
            _withdrawalRequests.value = listOf(request) + _withdrawalRequests.value
            persist(context)
        }
        return request
    }

    /**
     * Sets the status of the matching request and restamps it. A blank note becomes "Transferred
     * via Bank/UPI" for PAID and "Rejected by Admin" for any other status. An unknown id changes
     * nothing but still persists.
     */
    fun updateWithdrawalStatusByAdmin(context: Context, requestId: String, status: WithdrawalStatus, note: String = "") {
        ensureLoaded(context)
        synchronized(lock) {
            _withdrawalRequests.value = _withdrawalRequests.value.map { req ->
                if (req.requestId == requestId) {
                    req.copy(
                        status = status,
                        adminNote = note.trim().ifBlank {
                            if (status == WithdrawalStatus.PAID) "Transferred via Bank/UPI" else "Rejected by Admin"
                        },
                        updatedAtEpochMs = System.currentTimeMillis()
                    )
                } else req
            }
            persist(context)
        }
    }

    /**
     * Opens an unresolved ticket, newest first, and returns it; a message that is blank after
     * trimming yields null. The id uses the last five digits of the epoch ms, zero-padded, so an
     * epoch ending in 00042 gives "TKT-00042".
     */
    fun submitSupportTicket(
        context: Context,
        senderRole: String,
        senderName: String,
        senderPhone: String,
        orderId: String,
        category: String,
        message: String
    ): CustomerSupportTicket? {
        ensureLoaded(context)
        if (message.trim().isEmpty()) return null

        val now = System.currentTimeMillis()
        val createdAtLabel = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(now))
        val id = "TKT-" + (now % 100000).toString().padStart(5, '0')

        val ticket = CustomerSupportTicket(
            ticketId = id,
            senderRole = senderRole,
            senderName = senderName.ifBlank { "Customer" },
            senderPhone = senderPhone,
            orderId = orderId,
            category = category.ifBlank { "Order Support" },
            message = message.trim(),
            isResolved = false,
            createdAtLabel = createdAtLabel,
            updatedAtEpochMs = now
        )

        synchronized(lock) {
            _supportTickets.value = listOf(ticket) + _supportTickets.value
            persist(context)
        }
        return ticket
    }

    /**
     * Marks the matching ticket resolved, stores the trimmed reply (or a default when it is blank)
     * and restamps it so the resolution wins a later server merge.
     */
    fun resolveSupportTicketByAdmin(context: Context, ticketId: String, adminReply: String) {
        ensureLoaded(context)
        synchronized(lock) {
            _supportTickets.value = _supportTickets.value.map { t ->
                if (t.ticketId == ticketId) {
                    t.copy(
                        isResolved = true,
                        adminReply = adminReply.trim().ifBlank { "Resolved by Admin Support Team" },
                        updatedAtEpochMs = System.currentTimeMillis()
                    )
                } else t
            }
            persist(context)
        }
    }

    /**
     * A null email becomes "", which matches no entry, so the result is false. Matching ignores
     * surrounding spaces and letter case.
     */
    fun isEmailAllowlistedForAdmin(email: String?): Boolean {
        val cleanEmail = email?.trim()?.lowercase() ?: ""
        return ALLOWED_ADMIN_EMAILS.contains(cleanEmail)
    }

    /**
     * Stores the session in memory and writes only its own key straight to preferences, outside
     * the lock and without persist. Write errors are swallowed. The allowlist is not consulted
     * here.
     */
    fun saveSignedInAdminSession(context: Context, email: String) {
        ensureLoaded(context)
        val cleanEmail = email.trim().lowercase()
        _signedInAdminEmail.value = cleanEmail
        try {
            context.getSharedPreferences(PROD_OPS_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_ADMIN_SESSION, cleanEmail)
                .apply()
        } catch (_: Throwable) {}
    }

    /**
     * Clears the in-memory session and removes the key; write errors are swallowed, as in
     * saveSignedInAdminSession.
     */
    fun signOutAdminSession(context: Context) {
        ensureLoaded(context)
        _signedInAdminEmail.value = null
        try {
            context.getSharedPreferences(PROD_OPS_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_ADMIN_SESSION)
                .apply()
        } catch (_: Throwable) {}
    }

    /**
     * Stores the admin's flags, applies their pricing effect and triggers a sync, returning the
     * stamped copy.
     */
    fun updateRemoteFeatureFlagsFromAdmin(context: Context, updated: AdminRemoteFeatureFlags, repository: com.example.data.repository.SharedOrderRepository? = null): AdminRemoteFeatureFlags {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        // Stamping the current time gives this copy the highest updatedAtEpochMs, which other
        // devices need, since mergeFromServerPayload takes flags only when they are strictly
        // newer. A positive stamp also lets exportOpsPayloadJson include the flags.
        val flags = updated.copy(flagsSchemaVersion = 3, updatedAtEpochMs = now)
        synchronized(lock) {
            _remoteFeatureFlags.value = flags
            persist(context)
        }
        // Apply the new pricing overrides to the fare engine and the repository
        applyPricingOverridesFromFlags(flags, repository)
        
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return flags
    }

    /**
     * Derives commission and surge from the flags, merges them into the current pricing config and
     * pushes the result to the fare engine and the repository. Any exception is swallowed, so on
     * failure the previous pricing stays in force. The repository's own config is used when there
     * is one; otherwise the engine's current config is used.
     */
    fun applyPricingOverridesFromFlags(flags: AdminRemoteFeatureFlags, repository: com.example.data.repository.SharedOrderRepository?) {
        try {
            val currentConfig = repository?.pricingConfig?.value ?: com.example.data.pricing.ServerFareEngine.getPricingConfig()
            
            val effectiveSurge = flags.effectiveSurgeMultiplier()
            // Commission is clamped to 0–40 percent, so a flag value of 55 is applied as 40.0.
            val effectiveComm = flags.platformCommissionPercent.toDouble().coerceIn(0.0, 40.0)
            
            // An explicit admin surge takes precedence over the peak window for the label text.
            // With effectiveSurge 1.5 the label is "Admin Surge 1.50x", or "Peak Auto-Surge 1.50x"
            // when only the peak window applies.
            val surgeLabel = when {
                flags.surgePricingEnabled -> "Admin Surge ${String.format(Locale.US, "%.2fx", effectiveSurge)}"
                flags.isCurrentHourInPeakWindow() -> "Peak Auto-Surge ${String.format(Locale.US, "%.2fx", effectiveSurge)}"
                else -> "Normal (1.0x)"
            }
            
            val mergedConfig = currentConfig.copy(
                platformCommissionPercent = effectiveComm,
                surgeMultiplier = effectiveSurge,
                surgePresetName = surgeLabel
            )
            
            // The engine's returned config, not mergedConfig, is what the repository receives, so
            // both hold the same resolved values.
            val resolvedConfig = com.example.data.pricing.ServerFareEngine.updatePricingConfig(
                mergedConfig, "Admin Master Switch"
            )
            
            // Write the saved config into SharedOrderRepository's private pricing flow via reflection
            if (repository != null) {
                // The field name must match the repository's private property. If it changes,
                // getDeclaredField throws, the catch below swallows the error, and the repository
                // simply keeps its old config.
                val field = com.example.data.repository.SharedOrderRepository::class.java
                    .getDeclaredField("_pricingConfig")
                field.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                val flow = field.get(repository) as kotlinx.coroutines.flow.MutableStateFlow<com.example.data.model.PricingConfig>
                flow.value = resolvedConfig
            }
        } catch (_: Throwable) {}
    }

    /**
     * Records a cash-on-delivery settlement for a rider, newest first, and triggers a sync. A zero
     * or negative amount yields null. The id uses the last five epoch digits, zero-padded, and a
     * blank UTR becomes "CASH_DESK_" plus the last four epoch digits.
     */
    fun markCodSettledByAdmin(
        context: Context,
        riderId: String,
        riderName: String,
        riderPhone: String,
        amountInr: Double,
        referenceUtr: String
    ): RiderCodSettlementRecord? {
        ensureLoaded(context)
        if (amountInr <= 0.0) return null
        val now = System.currentTimeMillis()
        val label = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(now))
        val record = RiderCodSettlementRecord(
            settlementId = "COD-${(now % 100000).toString().padStart(5, '0')}",
            riderId = riderId,
            riderName = riderName.ifBlank { "Rider Partner" },
            riderPhone = riderPhone,
            amountInr = amountInr,
            referenceUtr = referenceUtr.trim().ifBlank { "CASH_DESK_${now % 10000}" },
            settledAtLabel = label,
            updatedAtEpochMs = now
        )
        synchronized(lock) {
            _codSettlements.value = listOf(record) + _codSettlements.value
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return record
    }

    /**
     * Sums every settlement recorded for the rider, including merged ones; gives 0.0 when there
     * are none. It does not call ensureLoaded.
     */
    fun settledCodAmountForRider(riderId: String): Double =
        _codSettlements.value.filter { it.riderId == riderId }.sumOf { it.amountInr }

    /**
     * Opens a dispute in OPEN status with a zero refund, prepends it and triggers a sync. A blank
     * orderId or reason yields null. The id is "DSP-" plus the epoch ms.
     */
    fun submitOrderDispute(
        context: Context,
        orderId: String,
        customerPhone: String,
        customerName: String,
        reason: String,
        photoProofSummary: String = ""
    ): OrderDisputeRefundRecord? {
        ensureLoaded(context)
        if (orderId.isBlank() || reason.isBlank()) return null
        val now = System.currentTimeMillis()
        val label = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(now))
        val record = OrderDisputeRefundRecord(
            disputeId = "DSP-$now",
            orderId = orderId,
            customerPhone = customerPhone,
            customerName = customerName.ifBlank { "Customer" },
            reason = reason.trim(),
            photoProofSummary = photoProofSummary.trim(),
            status = DisputeStatus.OPEN,
            refundAmountInr = 0.0,
            createdAtLabel = label,
            updatedAtEpochMs = now
        )
        synchronized(lock) {
            _disputeRecords.value = listOf(record) + _disputeRecords.value
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return record
    }

    /**
     * Approves or rejects the matching dispute and returns the updated record, or null for an
     * unknown id (the unchanged list is still persisted). An approved refund is at least 10, so
     * 4.5 becomes 10.0 and 120 stays 120; a rejection stores 0.0.
     */
    fun processDisputeRefundByAdmin(
        context: Context,
        disputeId: String,
        approveRefund: Boolean,
        refundAmountInr: Double,
        adminNote: String
    ): OrderDisputeRefundRecord? {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        var updatedItem: OrderDisputeRefundRecord? = null
        synchronized(lock) {
            val updated = _disputeRecords.value.map { item ->
                if (item.disputeId == disputeId) {
                    val status = if (approveRefund) DisputeStatus.REFUNDED else DisputeStatus.REJECTED
                    val finalRefund = if (approveRefund) refundAmountInr.coerceAtLeast(10.0) else 0.0
                    val newItem = item.copy(
                        status = status,
                        refundAmountInr = finalRefund,
                        adminNote = adminNote.trim().ifBlank { if (approveRefund) "Instant Wallet Refund Credited" else "Rejected after proof review" },
                        updatedAtEpochMs = now
                    )
                    // map runs its lambda synchronously, so updatedItem is set before the lock is
                    // released and returned.
                    updatedItem = newItem
                    // Credit the wallet once per dispute, and only for the active customer account; never when none is set
                    if (approveRefund && !creditedDisputeIds.contains(newItem.disputeId) && activeCustomerAccountKey.isNotBlank()) {
                        // The last 10 digits of the customer phone are compared with the account
                        // key. "+91 98765 43210" yields "9876543210". An account keyed by email
                        // never matches, so no credit is made. The refund is truncated into the
                        // Int wallet, so 99.9 adds 99.
                        val phone = newItem.customerPhone.filter { it.isDigit() }.takeLast(10)
                        if (phone == activeCustomerAccountKey) {
                            // Recording the id here stops mergeFromServerPayload from crediting
                            // the same refund again when it comes back from the server.
                            creditedDisputeIds.add(newItem.disputeId)
                            _customerWalletBonusInr.value += newItem.refundAmountInr.toInt()
                        }
                    }
                    newItem
                } else {
                    item
                }
            }
            _disputeRecords.value = updated
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return updatedItem
    }

    /**
     * Rates a "yyyy-MM-dd" expiry against the current time. Parsing is strict, so an impossible
     * day or any other format gives NOT_SET, the same as blank input. The parsed date is local
     * midnight, and the day difference is truncated toward zero.
     */
    fun computeDocExpirySeverity(dateStr: String): DocExpirySeverity {
        val clean = dateStr.trim()
        if (clean.isEmpty()) return DocExpirySeverity.NOT_SET
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        val parsed = runCatching { format.parse(clean) }.getOrNull() ?: return DocExpirySeverity.NOT_SET
        // Because of the truncation, an expiry 12 hours in the past gives diffDays 0 and rates
        // EXPIRING_SOON rather than EXPIRED. An expiry 7 days and 23 hours ahead gives 7 and is
        // also EXPIRING_SOON; 8 full days gives VALID.
        val diffDays = (parsed.time - System.currentTimeMillis()) / (24L * 60L * 60L * 1000L)
        return when {
            diffDays < 0 -> DocExpirySeverity.EXPIRED
            diffDays <= 7 -> DocExpirySeverity.EXPIRING_SOON
            else -> DocExpirySeverity.VALID
        }
    }

    /**
     * Replaces the rider's expiry record and triggers a sync. The date strings are only trimmed,
     * and their severity is worked out later by computeDocExpirySeverity. A blank name falls back
     * to the stored one and then to "Rider Partner". The last alert label is carried over so that
     * an edit does not erase it.
     */
    fun upsertRiderDocExpiry(
        context: Context,
        riderId: String,
        riderName: String,
        dlExpiry: String,
        rcExpiry: String,
        insuranceExpiry: String,
        autoHoldOnExpired: Boolean
    ): RiderDocExpiryRecord {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        val prev = _riderDocExpiries.value[riderId]
        val record = RiderDocExpiryRecord(
            riderId = riderId,
            riderName = riderName.ifBlank { prev?.riderName ?: "Rider Partner" },
            dlExpiry = dlExpiry.trim(),
            rcExpiry = rcExpiry.trim(),
            insuranceExpiry = insuranceExpiry.trim(),
            autoHoldOnExpired = autoHoldOnExpired,
            alertSentAtLabel = prev?.alertSentAtLabel ?: "",
            updatedAtEpochMs = now
        )
        synchronized(lock) {
            _riderDocExpiries.value = _riderDocExpiries.value + (riderId to record)
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return record
    }

    /**
     * Stamps an "Alerted <time>" label on the rider's record and triggers a sync. When the rider
     * has no record yet, one is built from riderId and riderName with the other fields at their
     * defaults.
     */
    fun sendDocExpiryAlertByAdmin(
        context: Context,
        riderId: String,
        riderName: String
    ): RiderDocExpiryRecord {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        val label = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(now))
        val current = _riderDocExpiries.value[riderId] ?: RiderDocExpiryRecord(riderId, riderName)
        val next = current.copy(
            alertSentAtLabel = "Alerted $label",
            updatedAtEpochMs = now
        )
        synchronized(lock) {
            _riderDocExpiries.value = _riderDocExpiries.value + (riderId to next)
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return next
    }

    /**
     * Stores the broadcast inside the remote flags and publishes it through
     * updateRemoteFeatureFlagsFromAdmin, which also reapplies pricing and syncs. A blank message
     * stores epoch 0. A blank target becomes "ALL", and any other target is trimmed and
     * uppercased.
     */
    fun sendBroadcastFromAdmin(
        context: Context,
        message: String,
        target: String = "ALL",
        repository: SharedOrderRepository? = null
    ) {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        val updated = _remoteFeatureFlags.value.copy(
            adminBroadcastMessage = message.trim(),
            adminBroadcastTarget = target.trim().uppercase().ifBlank { "ALL" },
            adminBroadcastEpochMs = if (message.isBlank()) 0L else now,
            updatedAtEpochMs = now
        )
        updateRemoteFeatureFlagsFromAdmin(context, updated, repository)
    }

    /**
     * Builds "QD" + the first three letters of the uppercased name + the last four digits of the
     * phone, with fixed fallbacks when either part is empty. Name "ab-c d" and phone "98765 43210"
     * give "QDABC3210".
     */
    fun buildPersonalReferralCode(name: String, phone: String): String {
        val cleanName = name.uppercase(Locale.US).filter { it.isLetter() }.take(3).ifBlank { "QD" }
        val lastPhone = phone.filter { it.isDigit() }.takeLast(4).ifBlank { "2026" }
        return "QD$cleanName$lastPhone"
    }

    /**
     * Redeems an invite code into the wallet and returns the bonus, or a failure with a message
     * for the user. The code is normalized like a coupon code and needs at least 5 characters.
     * ownCode is only trimmed and uppercased, so the self-referral check matches only when ownCode
     * already consists of letters and digits.
     */
    fun claimReferralBonus(
        context: Context,
        inviteCode: String,
        ownCode: String
    ): Result<Int> {
        ensureLoaded(context)
        val clean = inviteCode.trim().uppercase().filter { it.isLetterOrDigit() }
        if (clean.length < 5) {
            return Result.failure(IllegalArgumentException("Enter a valid referral code (at least 5 characters)."))
        }
        val normalizedOwn = ownCode.trim().uppercase()
        if (clean == normalizedOwn) {
            return Result.failure(IllegalArgumentException("You cannot apply your own referral code."))
        }
        synchronized(lock) {
            // One referral bonus per wallet: once a code is redeemed, every further code is refused.
            claimedReferralCodes.firstOrNull()?.let { redeemed ->
                return Result.failure(IllegalArgumentException("Referral code $redeemed has already been redeemed."))
            }
            // The configured bonus is clamped to 10–500, so a flag value of 0 pays 10 and 1000
            // pays 500.
            val bonus = _remoteFeatureFlags.value.referralBonusInr.coerceIn(10, 500)
            claimedReferralCodes.add(clean)
            _customerWalletBonusInr.value += bonus
            persist(context)
            return Result.success(bonus)
        }
    }


    /**
     * Spends wallet bonus, never going below zero: a balance of 30 minus a use of 50 leaves 0.
     * Zero or negative amounts return before anything is written.
     */
    fun consumeWalletBonus(context: Context, amountUsedInr: Int) {
        ensureLoaded(context)
        if (amountUsedInr <= 0) return
        synchronized(lock) {
            val current = _customerWalletBonusInr.value
            _customerWalletBonusInr.value = (current - amountUsedInr).coerceAtLeast(0)
            persist(context)
        }
    }

    /**
     * Starts the order's wait timer, or returns the existing start when one is already recorded,
     * so repeated calls never reset it. The order is then moved from RIDER_ASSIGNED to
     * ARRIVED_AT_PICKUP in the repository. That move runs even when the timer already existed, and
     * it is skipped silently when the orders flow cannot be reached.
     */
    fun startWaitTimerAtPickup(context: Context, repository: SharedOrderRepository, orderId: String): Long {
        ensureLoaded(context)
        val now = synchronized(lock) {
            val existing = _waitTimerStartByOrder.value[orderId]
            // return@synchronized leaves only the lambda, so an existing start skips creation and
            // persist but still reaches the order update below.
            if (existing != null && existing > 0L) return@synchronized existing
            val value = System.currentTimeMillis()
            _waitTimerStartByOrder.value = _waitTimerStartByOrder.value + (orderId to value)
            persist(context)
            value
        }
        // The repository flow is changed outside the lock; only orders still in RIDER_ASSIGNED
        // change, so a later status is not rolled back.
        getMutableOrdersFlow(repository)?.let { flow ->
            flow.value = flow.value.map { order ->
                if (order.orderId == orderId && order.orderStatus == OrderStatus.RIDER_ASSIGNED) {
                    order.copy(
                        orderStatus = OrderStatus.ARRIVED_AT_PICKUP,
                        latestRiderQuickNote = "Rider reached pickup gate — Wait timer started"
                    )
                } else order
            }
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return now
    }

    /**
     * Removes the order's timer; persist runs only when a timer was actually present.
     */
    fun clearWaitTimerForOrder(context: Context, orderId: String) {
        ensureLoaded(context)
        synchronized(lock) {
            if (_waitTimerStartByOrder.value.containsKey(orderId)) {
                _waitTimerStartByOrder.value = _waitTimerStartByOrder.value - orderId
                persist(context)
            }
        }
    }

    /**
     * Computes the wait charge from the stored start, or returns null when the order has no timer.
     * Free minutes are clamped to 1–20 and the rate to 1–50 per minute. Overtime rounds up to
     * whole minutes. With 5 free minutes, a rate of 3 and 430 s elapsed: 430 - 300 = 130 s, which
     * rounds up to 3 minutes and costs 9.
     */
    fun computeWaitFeeInfo(orderId: String, flags: AdminRemoteFeatureFlags, nowMs: Long = System.currentTimeMillis()): WaitTimerFeeInfo? {
        val startedAt = _waitTimerStartByOrder.value[orderId] ?: return null
        if (startedAt <= 0L) return null
        // A nowMs earlier than the start counts as zero elapsed seconds, so the fee is never
        // negative.
        val elapsedSec = ((nowMs - startedAt) / 1000L).coerceAtLeast(0L)
        val freeWaitSec = flags.freeWaitMinutes.coerceIn(1, 20) * 60L
        val overtimeSec = (elapsedSec - freeWaitSec).coerceAtLeast(0L)
        val overtimeMins = if (overtimeSec > 0L) ((overtimeSec + 59L) / 60L).toInt() else 0
        val waitFeeInr = overtimeMins * flags.waitFeePerMinuteInr.coerceIn(1, 50)
        return WaitTimerFeeInfo(
            startedAt,
            elapsedSec,
            freeWaitSec,
            overtimeMins,
            waitFeeInr
        )
    }

    /**
     * Stores the rider's position for an order. (0, 0) is ignored before loading, because it means
     * no fix.
     */
    fun updateRiderCoordsForOrder(context: Context, orderId: String, lat: Double, lng: Double) {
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

    /**
     * Great-circle distance in km on a 6371 km sphere; returns -1.0 when either point is (0, 0).
     * Two points one degree of latitude apart on the same meridian come out at about 111.2 km.
     */
    fun haversineDistanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        if ((lat1 == 0.0 && lng1 == 0.0) || (lat2 == 0.0 && lng2 == 0.0)) return -1.0
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2.0) * sin(dLng / 2.0)
        val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
        return r * c
    }

    /**
     * Estimates distance and minutes from the rider's stored position. Once the order is PICKED_UP
     * or IN_TRANSIT the target is the drop address; before that it is the pickup address. The
     * result is null when there are no coordinates, an endpoint is (0, 0), or the distance exceeds
     * 120 km.
     */
    fun computeLiveRiderEtaKmAndMins(order: CustomerOrder): Pair<Double, Int>? {
        val rider = _riderLiveCoordsByOrder.value[order.orderId] ?: return null
        val useDrop = order.orderStatus == OrderStatus.PICKED_UP || order.orderStatus == OrderStatus.IN_TRANSIT
        val targetLat = if (useDrop) order.dropAddress.lat else order.pickupAddress.lat
        val targetLng = if (useDrop) order.dropAddress.lng else order.pickupAddress.lng
        val km = haversineDistanceKm(rider.first, rider.second, targetLat, targetLng)
        if (km < 0.0 || km > 120.0) return null
        // Assumes 24 km/h and rounds up, then clamps to 1–90 minutes. 3 km gives 7.5, so 8
        // minutes; 0.1 km gives 1; 50 km gives 125, so 90.
        val eta = ceil((km / 24.0) * 60.0).toInt().coerceIn(1, 90)
        return km to eta
    }

    /**
     * Builds the shared part of the state for upload, using the key names that
     * mergeFromServerPayload reads. Addresses, wallet bonus, referral codes, credited dispute ids,
     * payout mode and admin session stay on the device.
     */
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

        // Flags that were never stamped (updatedAtEpochMs 0) are left out, so default flags on one
        // device cannot displace another device's settings.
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

        // The timeline is capped at the last 300 flattened events, the same cap that persist uses.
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


    /** Merge cloud payload — higher [updatedAtEpochMs] wins; persists if local state changed. */
    @Throws(IOException::class)
    fun mergeFromServerPayload(context: Context, root: JSONObject) {
        // Merges a server payload into local state under one lock. A section whose key is missing
        // is left alone, and merging only adds or replaces records, never deletes them. Record
        // sections keep the entry with the higher updatedAtEpochMs, and a tie goes to the remote
        // copy. Changed lists are re-sorted newest first. The state is persisted once at the end,
        // and only if something changed.
        ensureLoaded(context)
        var changed = false
        var flagsUpdated: AdminRemoteFeatureFlags? = null
        synchronized(lock) {
            root.optJSONArray("promoCoupons")?.let { arr ->
                val merged = _promoCoupons.value.associateBy { it.code }.toMutableMap()
                for (i in 0 until arr.length()) {
                    val remote = AdminPromoCoupon.fromJson(arr.optJSONObject(i) ?: continue) ?: continue
                    val prev = merged[remote.code]
                    // Because of >=, an identical remote copy also replaces the local one and sets
                    // changed, so a payload that repeats the local state still causes a write.
                    if (prev == null || remote.updatedAtEpochMs >= prev.updatedAtEpochMs) {
                        merged[remote.code] = remote
                        changed = true
                    }
                }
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
                // Doc expiries stay as a map keyed by riderId, so unlike the lists they are not
                // re-sorted.
                _riderDocExpiries.value = merged
            }
            root.optJSONObject("remoteFeatureFlags")?.let { obj ->
                val remote = AdminRemoteFeatureFlags.fromJson(obj)
                val prev = _remoteFeatureFlags.value
                // Flags need a strictly newer stamp; a tie keeps the local flags and does not
                // reapply pricing.
                if (remote.updatedAtEpochMs > prev.updatedAtEpochMs) {
                    _remoteFeatureFlags.value = remote
                    changed = true
                    flagsUpdated = remote
                }
            }

            // Per-order ops timers (earliest start wins) + live coordinates.
            root.optJSONObject("waitTimerStartByOrder")?.let { obj ->
                val merged = _waitTimerStartByOrder.value.toMutableMap()
                obj.keys().forEach { orderId ->
                    val startMs = obj.optLong(orderId, 0L)
                    if (startMs > 0L) {
                        val prev = merged[orderId]
                        // The earliest start wins. A local start of 1000 and a remote 900 give
                        // 900; a remote 1100 is ignored, so a merge never shortens the measured
                        // wait.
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
                    // Any non-zero remote coordinate overwrites the local one, without a timestamp
                    // check.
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
                    // Events are deduplicated by eventId, so an event already held locally is not
                    // added twice. Each order's list is re-sorted by time afterwards.
                    if (list.none { it.eventId == remote.eventId }) {
                        list.add(remote)
                        changed = true
                    }
                }
                _timelineEventsByOrder.value = merged
                    .mapValues { (_, list) -> list.sortedBy { it.createdAtEpochMs } }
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
            // persist runs while the lock is still held, so the write reflects exactly the merged
            // state.
            if (changed) persist(context)
        }
        // Pricing is applied after the lock is released, and only when the remote flags replaced
        // the local ones.
        flagsUpdated?.let { applyPricingOverridesFromFlags(it, SharedOrderRepository.getInstance(context)) }
    }

    /**
     * Registers a B2B shop or updates the owner's existing request, then triggers a sync. All text
     * fields are sanitized and given defaults. A blank sanitized phone falls back to a fixed
     * number.
     */
    fun registerOrUpdateB2bDukaanRequest(
        context: Context,
        shopName: String,
        ownerName: String,
        ownerPhone: String,
        gstin: String,
        pickupAddress: String
    ): B2bDukaanAccountRecord {
        ensureLoaded(context)
        val cleanPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(ownerPhone).ifBlank { "9876543210" }
        val cleanShop = QuickDeliverySecurityGuard.sanitizeText(shopName, 100).ifBlank { "Local Dukaan Partner" }
        val cleanOwner = QuickDeliverySecurityGuard.sanitizeText(ownerName, 80).ifBlank { "Store Owner" }
        // The GSTIN is uppercased and kept to letters, digits and hyphens, then cut to 20
        // characters: " 27abcde-1234 " becomes "27ABCDE-1234", and a blank value becomes "URD".
        val cleanGstin = gstin.trim().uppercase().replace(Regex("[^A-Z0-9\\-]"), "").ifBlank { "URD" }.take(20)
        val cleanAddr = QuickDeliverySecurityGuard.sanitizeText(pickupAddress, 300).ifBlank { "Main Market Road" }
        
        val now = System.currentTimeMillis()
        // Form: "B2B-" + last four phone digits + "-" + the epoch ms modulo 10000, zero-padded to
        // four digits. It is only used when no existing account matches.
        val accountId = "B2B-${cleanPhone.takeLast(4)}-${(now % 10000).toString().padStart(4, '0')}"
        
        // An existing account is matched by the owner's phone number
        val existing = if (QuickDeliverySecurityGuard.sanitizePhoneNumber(ownerPhone).isBlank()) null else _b2bAccounts.value.find { it.ownerPhone == cleanPhone }
        val updated = if (existing != null) {
            // An update keeps the account id, status, credit figures and invoice number; only the
            // shop details and the timestamp change.
            existing.copy(
                shopName = cleanShop,
                ownerName = cleanOwner,
                gstin = cleanGstin,
                pickupAddress = cleanAddr,
                updatedAtEpochMs = now
            )
        } else {
            B2bDukaanAccountRecord(
                accountId = accountId,
                shopName = cleanShop,
                ownerName = cleanOwner,
                ownerPhone = cleanPhone,
                gstin = cleanGstin,
                pickupAddress = cleanAddr,
                status = B2bDukaanStatus.PENDING_ADMIN_APPROVAL,
                approvedCreditLimitInr = 0,
                usedCreditInr = 0.0,
                totalBilledOrders = 0,
                gstInvoiceNumber = "INV-B2B-${SimpleDateFormat("yyyyMM", Locale.US).format(Date(now))}-${cleanPhone.takeLast(4)}",
                updatedAtEpochMs = now
            )
        }
        
        synchronized(lock) {
            // The stored copy is replaced by accountId and the record moves to the front of the
            // list.
            _b2bAccounts.value = (listOf(updated) + _b2bAccounts.value.filter { it.accountId != updated.accountId })
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return updated
    }

    /**
     * Sets status and credit limit on the matching account and triggers a sync. The limit is
     * clamped to 0–1,000,000. Settling the monthly bill clears used credit, issues a new invoice
     * number from the current month and epoch digits, and records the payment time. An unknown id
     * returns null, and the unchanged list is still persisted.
     */
    fun approveOrManageB2bAccountByAdmin(
        context: Context,
        accountId: String,
        newStatus: B2bDukaanStatus,
        creditLimitInr: Int,
        settleMonthlyBill: Boolean = false
    ): B2bDukaanAccountRecord? {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        val settlementLabel = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date(now))
        
        var updatedAccount: B2bDukaanAccountRecord? = null
        synchronized(lock) {
            _b2bAccounts.value = _b2bAccounts.value.map { acct ->
                if (acct.accountId == accountId) {
                    updatedAccount = acct.copy(
                        status = newStatus,
                        approvedCreditLimitInr = creditLimitInr.coerceIn(0, 1_000_000),
                        usedCreditInr = if (settleMonthlyBill) 0.0 else acct.usedCreditInr,
                        gstInvoiceNumber = if (settleMonthlyBill) "INV-B2B-${SimpleDateFormat("yyyyMM", Locale.US).format(Date(now))}-${(now % 10000).toString().padStart(4, '0')}" else acct.gstInvoiceNumber,
                        lastSettledLabel = if (settleMonthlyBill) "Paid $settlementLabel" else acct.lastSettledLabel,
                        updatedAtEpochMs = now
                    )
                    // updatedAccount was assigned on the line above inside this same branch, so
                    // the non-null assertion cannot fail here.
                    updatedAccount!!
                } else acct
            }
            persist(context)
        }
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return updatedAccount
    }

    /**
     * Bills an order to a shop's postpaid credit, with the checks run in a fixed order: positive
     * amount, account exists, APPROVED status, limit. With a 5000 limit and 4800 used, a charge of
     * 250 (5050) fails and 200 (exactly 5000) succeeds. A success adds the amount, counts one
     * billed order and triggers a sync.
     */
    fun chargeOrderToB2bPostpaid(
        context: Context,
        accountId: String,
        amountInr: Double
    ): Result<B2bDukaanAccountRecord> {
        ensureLoaded(context)
        if (amountInr <= 0.0) return Result.failure(IllegalArgumentException("Amount must be positive"))
        
        synchronized(lock) {
            val acct = _b2bAccounts.value.find { it.accountId == accountId }
                ?: return Result.failure(IllegalStateException("B2B Dukaan account not found."))
                
            if (acct.status != B2bDukaanStatus.APPROVED) {
                return Result.failure(IllegalStateException("B2B account is awaiting Admin approval."))
            }
            
            if ((acct.usedCreditInr + amountInr) > acct.approvedCreditLimitInr) {
                return Result.failure(IllegalStateException("Monthly credit limit ₹${acct.approvedCreditLimitInr} exceeded."))
            }
            
            val updated = acct.copy(
                usedCreditInr = acct.usedCreditInr + amountInr,
                totalBilledOrders = acct.totalBilledOrders + 1,
                updatedAtEpochMs = System.currentTimeMillis()
            )
            _b2bAccounts.value = _b2bAccounts.value.map { if (it.accountId == accountId) updated else it }
            persist(context)
            MultiPhoneLiveSyncManager.triggerImmediateSync(context)
            return Result.success(updated)
        }
    }

    /**
     * Converts cloud B2B records and merges them by accountId. An empty list returns before
     * ensureLoaded, so nothing is loaded or written.
     */
    fun mergeB2bAccountsFromCloud(context: Context, cloudList: List<CloudB2bDukaanAccount>) {
        if (cloudList.isEmpty()) return
        ensureLoaded(context)
        var merged = false
        synchronized(lock) {
            val localMap = _b2bAccounts.value.associateBy { it.accountId }.toMutableMap()
            for (c in cloudList) {
                // A settlement epoch becomes "Paid" plus a day and month in the device's time
                // zone; a missing one gives an empty label.
                val lastSettledStr = c.lastSettledEpochMs?.let { "Paid ${SimpleDateFormat("dd MMM", Locale.US).format(Date(it))}" } ?: ""
                // Paise become rupees, so 12345 becomes 123.45. A missing updatedAt takes the
                // current time, which makes such a record newer than any local copy.
                val cloudRecord = B2bDukaanAccountRecord(
                    accountId = c.accountId,
                    shopName = c.shopName,
                    ownerName = c.ownerName,
                    ownerPhone = c.ownerPhone,
                    gstin = c.gstin,
                    pickupAddress = c.pickupAddress,
                    status = B2bDukaanStatus.fromString(c.status),
                    approvedCreditLimitInr = c.approvedCreditLimitInr,
                    usedCreditInr = c.usedCreditPaise / 100.0,
                    totalBilledOrders = c.totalBilledOrders,
                    gstInvoiceNumber = c.gstInvoiceNumber,
                    lastSettledLabel = lastSettledStr,
                    updatedAtEpochMs = c.updatedAt?.toDate()?.time ?: System.currentTimeMillis()
                )
                // The cloud copy wins unless the local one is strictly newer
                val local = localMap[cloudRecord.accountId]
                if (local == null || cloudRecord.updatedAtEpochMs >= local.updatedAtEpochMs) {
                    localMap[cloudRecord.accountId] = cloudRecord
                    merged = true
                }
            }
            if (merged) {
                _b2bAccounts.value = localMap.values.sortedByDescending { it.updatedAtEpochMs }
                persist(context)
            }
        }
    }

    /**
     * Builds a plain-text invoice that treats used credit as an amount including 18% GST, split
     * into equal CGST and SGST halves. A base of 1180 gives taxable 1000.00, CGST 90.00 and SGST
     * 90.00. Negative used credit is shown as 0.
     */
    fun buildB2bConsolidatedGstInvoiceText(account: B2bDukaanAccountRecord): String {
        val base = account.usedCreditInr.coerceAtLeast(0.0)
        val taxable = base / 1.18
        val cgst = (base - taxable) / 2.0
        val sgst = (base - taxable) / 2.0
        return buildString {
            append("=== QUICK DELIVERY LOGISTICS • CONSOLIDATED B2B TAX INVOICE ===\n")
            append("Invoice No: ${account.gstInvoiceNumber} | HSN/SAC: 996812 (Courier Services)\n")
            append("B2B Account: ${account.shopName} (${account.accountId})\n")
            append("GSTIN / URD: ${account.gstin} | Owner: ${account.ownerName} (${account.ownerPhone})\n")
            append("Pickup Hub: ${account.pickupAddress}\n")
            append("------------------------------------------------------------\n")
            append("Billed Orders This Cycle : ${account.totalBilledOrders}\n")
            append("Approved Credit Limit    : ₹${account.approvedCreditLimitInr}\n")
            append(String.format(Locale.US, "Taxable Value            : ₹%.2f\n", taxable))
            // "%%" in the format string prints a single percent sign.
            append(String.format(Locale.US, "CGST @ 9%%                : ₹%.2f\n", cgst))
            append(String.format(Locale.US, "SGST @ 9%%                : ₹%.2f\n", sgst))
            append(String.format(Locale.US, "TOTAL POSTPAID DUE       : ₹%.2f\n", base))
            if (!account.lastSettledLabel.isBlank()) {
                append("Last Settlement          : ${account.lastSettledLabel}\n")
            }
            append("Billing & Support        : courier-billing.example | support@courier-billing.example\n")
            append("============================================================\n")
        }
    }

    /**
     * Appends an event to the order's stored timeline and persists it. A blank orderId or title
     * returns before loading. The id is built from the orderId, the epoch ms modulo 1,000,000 and
     * the current event count.
     */
    fun recordOrderTimelineEvent(
        context: Context,
        orderId: String,
        title: String,
        detail: String,
        actorRole: String
    ) {
        if (orderId.isBlank() || title.isBlank()) return
        ensureLoaded(context)
        val nowMs = System.currentTimeMillis()
        val label = java.text.SimpleDateFormat("dd MMM, hh:mm:ss a", java.util.Locale.US).format(java.util.Date(nowMs))
        synchronized(lock) {
            val current = _timelineEventsByOrder.value[orderId] ?: emptyList()
            // Avoid repeating the exact same event type title within a very short time window (4 seconds)
            val lastDup = current.any {
                // Any stored event with the same title within 4 s, on either side of now,
                // suppresses the new one: the same title 3 s later is dropped, and 5 s later it is
                // recorded.
                it.title == title && Math.abs(nowMs - it.createdAtEpochMs) < 4000L
            }
            if (lastDup) return
            
            val evt = OrderTimelineEvent(
                eventId = "EVT-$orderId-${nowMs % 1000000}-${current.size}",
                orderId = orderId,
                title = title,
                detail = detail.trim(),
                actorRole = actorRole,
                timestampLabel = label,
                createdAtEpochMs = nowMs
            )
            // The list is re-sorted after appending, because merged remote events may carry later
            // timestamps than this one.
            _timelineEventsByOrder.value = _timelineEventsByOrder.value + (orderId to (current + evt).sortedBy { it.createdAtEpochMs })
            persist(context)
        }
    }

    /**
     * Builds a display timeline for an order without storing anything. Synthetic milestones
     * derived from the order and the proofs are combined with the real wait timer, the unreachable
     * report and the stored events. It reads memory only and does not call ensureLoaded.
     */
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
                eventId = "auto_booked_${order.orderId}",
                orderId = order.orderId,
                title = "Order Booked (${order.paymentMethod.shortBadge})",
                detail = "${order.customerName} • ${order.vehicleType.title} • ${order.totalAmount}",
                actorRole = "CUSTOMER",
                timestampLabel = order.createdAt.ifBlank { java.text.SimpleDateFormat("dd MMM, hh:mm a", java.util.Locale.US).format(java.util.Date(createdMs)) },
                createdAtEpochMs = createdMs
            )
        )

        if (order.rejectedByRiderIds.isNotEmpty()) {
            list.add(
                OrderTimelineEvent(
                    eventId = "auto_declined_${order.orderId}_${order.rejectedByRiderIds.size}",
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
                    eventId = "auto_assigned_${order.orderId}_${order.assignedRiderId}",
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
        // A stored start exists only for orders that reached the pickup gate through
        // startWaitTimerAtPickup or a merged payload.
        if (waitStart != null) {
            list.add(
                OrderTimelineEvent(
                    eventId = "auto_wait_${order.orderId}",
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
                    eventId = "auto_unreach_${order.orderId}",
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
                    eventId = "auto_pickup_${order.orderId}",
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
                    eventId = "auto_transit_${order.orderId}",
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
            // Delivery is shown when a proof is present even if the status is not yet DELIVERED.
            // Cancellation is shown only when there is no delivery proof.
            list.add(
                OrderTimelineEvent(
                    eventId = "auto_delivered_${order.orderId}",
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
                    eventId = "auto_cancelled_${order.orderId}",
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

        // distinctBy keeps the first entry for each title+label pair, so a synthetic entry added
        // above wins over a stored one with the same pair. The result is then ordered by time.
        return list.distinctBy { it.title + "_" + it.timestampLabel }.sortedBy { it.createdAtEpochMs }
    }

    /**
     * Records that the customer could not be reached and returns the record. It replaces any
     * earlier report for the order, then writes a timeline event, then overwrites the order's
     * quick note in the repository, then triggers a sync. The record and the timeline event are
     * persisted separately, so two writes occur.
     */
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
        synchronized(lock) {
            _unreachableByOrder.value = _unreachableByOrder.value + (orderId to rec)
            persist(context)
        }
        
        // This runs outside the lock, because recordOrderTimelineEvent takes the lock itself. Its
        // own 4-second title check can drop a second report made in quick succession.
        recordOrderTimelineEvent(
            context = context,
            orderId = orderId,
            title = "Customer Unreachable Logged",
            detail = "${rec.riderName} logged call & gate wait attempt at $label",
            actorRole = "RIDER"
        )

        // Add message to the order quick note
        val flow = getMutableOrdersFlow(repository)
        // When the orders flow cannot be reached, only the note update is skipped; the record and
        // the timeline entry are already saved.
        if (flow != null) {
            flow.value = flow.value.map { ord ->
                if (ord.orderId == orderId) {
                    ord.copy(latestRiderQuickNote = "📵 Customer Unreachable (${rec.riderName}) logged at $label")
                } else ord
            }
        }

        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        return rec
    }

    /**
     * Moves an order from RIDER_ASSIGNED to ARRIVED_AT_PICKUP and logs it. It returns false when
     * the orders flow cannot be reached or no order is in that state. Unlike
     * startWaitTimerAtPickup, it does not start a wait timer.
     */
    fun markRiderReachedPickupGate(
        context: Context,
        repository: com.example.data.repository.SharedOrderRepository,
        orderId: String,
        riderName: String
    ): Boolean {
        val flow = getMutableOrdersFlow(repository) ?: return false

        var changed = false
        flow.value = flow.value.map { ord ->
            if (ord.orderId == orderId && ord.orderStatus == com.example.data.model.OrderStatus.RIDER_ASSIGNED) {
                changed = true
                ord.copy(
                    orderStatus = com.example.data.model.OrderStatus.ARRIVED_AT_PICKUP,
                    latestRiderQuickNote = "📍 $riderName arrived at Pickup Gate (Within 100m check-in)"
                )
            } else ord
        }
        // The timeline event and the sync run only after a real transition, so repeated check-ins
        // do not add entries.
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

    /**
     * Puts an order that has not yet been picked up back into SEARCHING_RIDER. It clears the
     * assignment, clears the wait timer and logs the release. Orders that are PICKED_UP,
     * IN_TRANSIT, DELIVERED or CANCELLED are left unchanged, and the method then returns false.
     */
    fun adminForceReleaseOrderToSearching(
        context: Context,
        repository: com.example.data.repository.SharedOrderRepository,
        orderId: String,
        reason: String = "Emergency Manual Release by Admin"
    ): Boolean {
        val flow = getMutableOrdersFlow(repository) ?: return false

        var changed = false
        var oldRiderId: String? = null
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
            // The timer is cleared only after the status change, so a rider assigned later starts
            // a fresh wait count.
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
            // Returns null when the field is missing or holds something other than a
            // MutableStateFlow. Callers then report false or skip their order update.
            val field = SharedOrderRepository::class.java.getDeclaredField("_orders")
            field.isAccessible = true
            field.get(repository) as? MutableStateFlow<List<CustomerOrder>>
        }.getOrNull()

    /**
     * Result of computeWaitFeeInfo: the start epoch ms, elapsed and free seconds, overtime rounded
     * up to whole minutes, and the fee in rupees.
     */
    data class WaitTimerFeeInfo(
        val startedAtMs: Long,
        val elapsedSeconds: Long,
        val freeSeconds: Long,
        val overtimeMinutes: Int,
        val waitFeeInr: Int
    )

    /**
     * Cancels an open order, writes the reason into its quick note and logs a timeline event under
     * the uppercased role. It returns false when the flow cannot be reached or the order is
     * missing, DELIVERED or CANCELLED. A blank reason becomes "Cancelled by <role>".
     */
    fun cancelOrderWithReason(
        context: Context,
        repository: SharedOrderRepository,
        orderId: String,
        reason: String,
        cancelledByRole: String
    ): Boolean {
        val ordersFlow = getMutableOrdersFlow(repository) ?: return false
        val cleanReason = reason.trim().ifBlank { "Cancelled by $cancelledByRole" }
        var found = false

        ordersFlow.value = ordersFlow.value.map { order ->
            if (order.orderId == orderId && order.orderStatus != OrderStatus.DELIVERED && order.orderStatus != OrderStatus.CANCELLED) {
                found = true
                // latestRiderQuickNote is overwritten, not appended; earlier notes are lost.
                order.copy(
                    orderStatus = OrderStatus.CANCELLED,
                    latestRiderQuickNote = "Cancelled ($cancelledByRole): $cleanReason"
                )
            } else {
                order
            }
        }

        // The timeline event and the sync run only when an order actually changed.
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
        // Unlike adminForceReleaseOrderToSearching, this also accepts orders that are PICKED_UP or
        // IN_TRANSIT; only DELIVERED and CANCELLED orders are refused. The vehicle text is stored
        // as "<vehicle title> (<vehicle number>)".
        val ordersFlow = getMutableOrdersFlow(repository) ?: return false
        var found = false

        ordersFlow.value = ordersFlow.value.map { order ->
            if (order.orderId == orderId && order.orderStatus != OrderStatus.DELIVERED && order.orderStatus != OrderStatus.CANCELLED) {
                found = true
                // An order still searching for a rider becomes assigned; other statuses are kept
                order.copy(
                    orderStatus = if (order.orderStatus == OrderStatus.SEARCHING_RIDER) OrderStatus.RIDER_ASSIGNED else order.orderStatus,
                    assignedRiderId = targetRider.riderId,
                    assignedRiderName = targetRider.name,
                    assignedRiderPhone = targetRider.mobile,
                    assignedRiderVehicle = "${targetRider.vehicleType.title} (${targetRider.vehicleNumber})",
                    latestRiderQuickNote = "Reassigned by Admin to ${targetRider.name}"
                )
            } else {
                order
            }
        }

        if (found) {
            // The event is logged with actor "ADMIN" and names both the rider and their id, so the
            // admin audit trail shows who received the order.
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
