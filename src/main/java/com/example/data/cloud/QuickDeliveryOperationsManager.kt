package com.example.data.cloud

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Preference keys, in-memory state flows for customer, rider and admin data, and the admin
// email allowlist.
object QuickDeliveryOperationsManager {
    /**
     * These strings are the names data is stored under, so renaming one leaves anything already
     * written under the old name unread.
     */
    private const val PREFS_NAME = "quick_delivery_production_ops_prefs_v1"
    private const val KEY_SAVED_ADDRESSES = "saved_customer_addresses"
    private const val KEY_PROMO_COUPONS = "admin_promo_coupons"
    private const val KEY_SUPPORT_TICKETS = "support_tickets"
    private const val KEY_CLAIMED_REFERRAL_CODES = "customer_claimed_referral_codes"
    private const val KEY_ADMIN_ALLOWLIST_EMAIL = "admin_signed_in_email"
    private const val KEY_REMOTE_FEATURE_FLAGS = "admin_remote_feature_flags_v1"
    private const val KEY_CUSTOMER_WALLET_BONUS = "customer_referral_wallet_bonus_inr"
    private const val KEY_WITHDRAWALS = "rider_withdrawal_requests"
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

    private var loaded: Boolean = false
    private val lock = Any()
    private var activeCustomerAccountKey: String = ""

    /**
     * Each public property is a read-only view, so only this object can emit new values, and
     * collectors start from an empty list.
     */
    private val _savedAddresses = MutableStateFlow<List<SavedCustomerAddress>>(emptyList())
    val savedAddresses: StateFlow<List<SavedCustomerAddress>> = _savedAddresses.asStateFlow()

    private val _promoCoupons = MutableStateFlow<List<AdminPromoCoupon>>(emptyList())
    val promoCoupons: StateFlow<List<AdminPromoCoupon>> = _promoCoupons.asStateFlow()

    private val _withdrawalRequests = MutableStateFlow<List<RiderWithdrawalRequest>>(emptyList())
    val withdrawalRequests: StateFlow<List<RiderWithdrawalRequest>> = _withdrawalRequests.asStateFlow()

    private val _supportTickets = MutableStateFlow<List<CustomerSupportTicket>>(emptyList())
    val supportTickets: StateFlow<List<CustomerSupportTicket>> = _supportTickets.asStateFlow()

    /**
     * Stays null until an email is assigned.
     */
    private val _signedInAdminEmail = MutableStateFlow<String?>(null)
    val signedInAdminEmail: StateFlow<String?> = _signedInAdminEmail.asStateFlow()

    private val _remoteFeatureFlags = MutableStateFlow(AdminRemoteFeatureFlags())
    val remoteFeatureFlags: StateFlow<AdminRemoteFeatureFlags> = _remoteFeatureFlags.asStateFlow()

    /**
     * Starts at zero; held as a whole Int amount.
     */
    private val _customerWalletBonusInr = MutableStateFlow(0)
    val customerWalletBonusInr: StateFlow<Int> = _customerWalletBonusInr.asStateFlow()

    private val _waitTimerStartByOrder = MutableStateFlow<Map<String, Long>>(emptyMap())
    val waitTimerStartByOrder: StateFlow<Map<String, Long>> = _waitTimerStartByOrder.asStateFlow()

    /** orderId -> (lat, lng). */
    private val _riderLiveCoordsByOrder = MutableStateFlow<Map<String, Pair<Double, Double>>>(emptyMap())
    /**
     * The first value of each pair is latitude and the second is longitude.
     */
    val riderLiveCoordsByOrder: StateFlow<Map<String, Pair<Double, Double>>> = _riderLiveCoordsByOrder.asStateFlow()

    private val _codSettlements = MutableStateFlow<List<RiderCodSettlementRecord>>(emptyList())
    val codSettlements: StateFlow<List<RiderCodSettlementRecord>> = _codSettlements.asStateFlow()

    private val _disputeRecords = MutableStateFlow<List<OrderDisputeRefundRecord>>(emptyList())
    val disputeRecords: StateFlow<List<OrderDisputeRefundRecord>> = _disputeRecords.asStateFlow()

    private val _riderDocExpiries = MutableStateFlow<Map<String, RiderDocExpiryRecord>>(emptyMap())
    val riderDocExpiries: StateFlow<Map<String, RiderDocExpiryRecord>> = _riderDocExpiries.asStateFlow()

    /**
     * Holds "INSTANT_UPI" until another mode is assigned.
     */
    private val _riderPayoutModePreference = MutableStateFlow("INSTANT_UPI")
    val riderPayoutModePreference: StateFlow<String> = _riderPayoutModePreference.asStateFlow()

    private val _timelineEventsByOrder = MutableStateFlow<Map<String, List<OrderTimelineEvent>>>(emptyMap())
    val timelineEventsByOrder: StateFlow<Map<String, List<OrderTimelineEvent>>> = _timelineEventsByOrder.asStateFlow()

    private val _unreachableByOrder = MutableStateFlow<Map<String, CustomerUnreachableRecord>>(emptyMap())
    val unreachableByOrder: StateFlow<Map<String, CustomerUnreachableRecord>> = _unreachableByOrder.asStateFlow()

    private val _b2bAccounts = MutableStateFlow<List<B2bDukaanAccountRecord>>(emptyList())
    val b2bAccounts: StateFlow<List<B2bDukaanAccountRecord>> = _b2bAccounts.asStateFlow()

    /**
     * LinkedHashSet keeps insertion order and ignores duplicates, so adding a code that is already
     * present leaves the set unchanged.
     */
    private val claimedReferralCodes: MutableSet<String> = LinkedHashSet()
    /**
     * Each id is held at most once, in the order it was first added.
     */
    private val creditedDisputeIds: MutableSet<String> = LinkedHashSet()

    /**
     * Membership in this set is an exact, case-sensitive string match, so an email that differs
     * only in letter case is not in it.
     */
    val ALLOWED_ADMIN_EMAILS = setOf(
        "owner.admin@mail.example",
        "admin@ops-portal.example",
        "admin@ops-console.example"
    )
}
