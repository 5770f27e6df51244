package com.example.data.repository

import android.content.Context
import com.example.data.model.AdminAutomationConfig
import com.example.data.model.AppNotificationEvent
import com.example.data.model.BackendAuditLogEntry
import com.example.data.model.CompanyLedgerEntry
import com.example.data.model.CompanyLedgerEntryType
import com.example.data.model.CompanySettlementRecord
import com.example.data.model.CompanySettlementStatus
import com.example.data.model.CompanyWalletSummary
import com.example.data.model.ConnectionHealthState
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.CustomerProfile
import com.example.data.model.GatewayEnvironmentMode
import com.example.data.model.GatewayMerchantConfig
import com.example.data.model.GatewayPaymentOrder
import com.example.data.model.PaymentComplaint
import com.example.data.model.PricingConfig
import com.example.data.model.RiderProfile
import com.example.data.model.RiderShiftStatus
import com.example.data.model.RiderVerificationStatus
import com.example.data.model.RiderWorkMode
import com.example.data.model.SyncConnectionStatus
import com.example.data.model.UpiAppOption
import com.example.data.model.VehicleType
import com.example.data.model.WalletAccountRole
import com.example.data.model.WalletTransaction
import com.example.data.model.WalletTransactionStatus
import com.example.data.model.WalletTransactionType
import com.example.data.network.QuickDeliveryApiClient
import com.example.data.pricing.ServerFareEngine
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One instance per process, built through getInstance. Every state flow below is filled from
 * defaults when the object is constructed, and the init block then adjusts them.
 */
class SharedOrderRepository private constructor(context: Context) {

    /**
     * Keeps the application context rather than the caller's context, so a long-lived singleton
     * never holds on to an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * MODE_PRIVATE limits this preferences file to this app's own UID.
     */
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Concurrent maps can be read and written from several threads without an external lock.
     */
    private val idempotencyKeyRegistry = ConcurrentHashMap<String, String>()
    private val processedGatewayCallbacks = ConcurrentHashMap<String, GatewayPaymentOrder>()
    private val processedSettlementIdempotencyKeys = ConcurrentHashMap<String, WalletTransaction>()

    /**
     * Holds the ServerFareEngine config object read at construction. Later reassignments in
     * ServerFareEngine are not reflected here unless this flow is set again.
     */
    private val _pricingConfig = MutableStateFlow(ServerFareEngine.pricingConfig)
    val pricingConfig: StateFlow<PricingConfig> = _pricingConfig.asStateFlow()

    private val _automationConfig = MutableStateFlow(
        AdminAutomationConfig()
    )
    val automationConfig: StateFlow<AdminAutomationConfig> = _automationConfig.asStateFlow()

    /**
     * Starts as CONNECTED, with the sync time stamped at construction. The HTTPS flag and endpoint
     * label depend only on whether a remote backend is configured.
     */
    private val _connectionHealth = MutableStateFlow(
        ConnectionHealthState(
            status = SyncConnectionStatus.CONNECTED,
            activeEndpoint = if (QuickDeliveryApiClient.isRemoteBackendConfigured()) "HTTPS Remote Backend + Real-Time Sync" else "Authoritative Shared Backend + Persistent State Sync",
            isHttpsEnforced = QuickDeliveryApiClient.isRemoteBackendConfigured(),
            lastSyncTimeFormatted = nowTimeFormatted()
        )
    )
    val connectionHealth: StateFlow<ConnectionHealthState> = _connectionHealth.asStateFlow()

    private val _auditLogs = MutableStateFlow<List<BackendAuditLogEntry>>(emptyList())
    val auditLogs: StateFlow<List<BackendAuditLogEntry>> = _auditLogs.asStateFlow()

    private val _riders = MutableStateFlow(defaultRidersList())
    val riders: StateFlow<List<RiderProfile>> = _riders.asStateFlow()

    private val _customers = MutableStateFlow(defaultCustomersList())
    val customers: StateFlow<List<CustomerProfile>> = _customers.asStateFlow()

    private val _walletTransactions = MutableStateFlow(defaultWalletTransactionsList())
    val walletTransactions: StateFlow<List<WalletTransaction>> = _walletTransactions.asStateFlow()

    private val _gatewayOrders = MutableStateFlow<List<GatewayPaymentOrder>>(emptyList())
    val gatewayOrders: StateFlow<List<GatewayPaymentOrder>> = _gatewayOrders.asStateFlow()

    /**
     * Initializers run in declaration order. This one calls getGatewayMerchantConfig, which reads
     * _automationConfig and _riders, so both must stay declared above this line or they would
     * still be null here.
     */
    private val _companyWalletSummary = MutableStateFlow(defaultCompanyWalletSummary())
    val companyWalletSummary: StateFlow<CompanyWalletSummary> = _companyWalletSummary.asStateFlow()

    private val _companyLedgerEntries = MutableStateFlow(defaultCompanyLedgerEntries())
    val companyLedgerEntries: StateFlow<List<CompanyLedgerEntry>> = _companyLedgerEntries.asStateFlow()

    private val _companySettlements = MutableStateFlow(defaultCompanySettlements())
    val companySettlements: StateFlow<List<CompanySettlementRecord>> = _companySettlements.asStateFlow()

    private val _orders = MutableStateFlow<List<CustomerOrder>>(emptyList())
    val orders: StateFlow<List<CustomerOrder>> = _orders.asStateFlow()

    private val _complaints = MutableStateFlow<List<PaymentComplaint>>(emptyList())
    val complaints: StateFlow<List<PaymentComplaint>> = _complaints.asStateFlow()

    private val _notifications = MutableStateFlow<List<AppNotificationEvent>>(emptyList())
    val notifications: StateFlow<List<AppNotificationEvent>> = _notifications.asStateFlow()

    /**
     * Runs after every property initializer above it, so all flows already hold their defaults
     * when restore and seeding start.
     */
    init {
        restorePersistedSettingsIfAvailable()

        seedInitialOrder()
    }

    private fun defaultCustomersList(): List<CustomerProfile> {
        return listOf(
            CustomerProfile(
                customerId = "CUST-1001",
                customerName = "Test Customer A",
                mobileNumber = "9000000001",
                email = "customer.a@mail.example",
                isBlocked = false,
                totalNoShowCount = 0,
                totalPendingNoShowPenalties = 0.0,
                walletBalance = 850.0,
                totalPendingCompanySettlements = 45.0,
                customerRatingAverage = 4.9
            ),
            CustomerProfile(
                customerId = "CUST-1002",
                customerName = "Test Customer B",
                mobileNumber = "9000000002",
                email = "customer.b@mail.example",
                isBlocked = false,
                totalNoShowCount = 2,
                totalPendingNoShowPenalties = 25.0, // ₹25 No-Show Adjustment Fee
                walletBalance = 420.0,
                totalPendingCompanySettlements = 25.0, // ₹25.00 Company Commission Adjustment Due
                customerRatingAverage = 4.2,
                adminPannedCustomerFeedbackText = "Late at pickup gate"
            )
        )
    }

    /**
     * walletBalance and todayEarnings are rupees as Double, not cents. For example, 1480.0 matches
     * the 148000-cent newBalanceCents of RIDER-101's latest transaction.
     */
    private fun defaultRidersList(): List<RiderProfile> {
        return listOf(
            RiderProfile(
                riderId = "RIDER-101",
                riderName = "Test Rider A",
                mobileNumber = "9000000003",
                email = "rider.a@mail.example",
                aadhaarNumberMasked = "XXXX-XXXX-8291",
                panNumberMasked = "ABCDE1234F",
                vehicleType = VehicleType.BIKE,
                vehicleRegistrationNumber = "KA-01-EQ-4455",
                verificationStatus = RiderVerificationStatus.VERIFIED,
                riderStatusText = "ACTIVE",
                activeDutyStatus = true,
                walletBalance = 1480.0, // ₹1480.00
                todayEarnings = 90.0, // ₹90.00
                todayCompletedOrders = 32,
                workMode = RiderWorkMode.FULL_TIME,
                shiftStatus = RiderShiftStatus.ON_ACTIVE_SHIFT,
                pendingCodCashPayments = 0,
                riderGpsLatitude = 12.97840,
                riderGpsLongitude = 77.64080,
                verifiedUpiId = "rider.a@okaxis",
                supportsDirectToRiderUpi = true
            ),
            RiderProfile(
                riderId = "RIDER-102",
                riderName = "Test Rider B",
                mobileNumber = "9000000004",
                email = "rider.b@mail.example",
                aadhaarNumberMasked = "XXXX-XXXX-4410",
                panNumberMasked = "FGHIJ5678K",
                vehicleType = VehicleType.SCOOTER,
                vehicleRegistrationNumber = "KA-05-MN-9012",
                verificationStatus = RiderVerificationStatus.PENDING,
                riderStatusText = "PENDING_KYC",
                activeDutyStatus = false,
                walletBalance = 620.0, // ₹620.00
                todayEarnings = 95.0, // ₹95.00
                todayCompletedOrders = 14,
                workMode = RiderWorkMode.PART_TIME,
                shiftStatus = RiderShiftStatus.ENDED_AT_HOME,
                pendingCodCashPayments = 0,
                riderGpsLatitude = 12.93520,
                riderGpsLongitude = 77.62450,
                verifiedUpiId = "rider.b@ybl",
                supportsDirectToRiderUpi = true
            )
        )
    }

    /**
     * Amounts are in cents, listed newest first. For QD-6998 the 16000 fare splits 80/20: 12800 is
     * credited, taking the balance from 135200 to 148000, and the 3200 commission is added to the
     * amount due, taking it from 5800 to 9000, while the balance stays at 135200. For the
     * customer, 100000 minus the 15000 fare leaves 85000.
     */
    private fun defaultWalletTransactionsList(): List<WalletTransaction> {
        return listOf(
            WalletTransaction(
                id = "TXN-9004",
                userId = "RIDER-101",
                userRole = WalletAccountRole.RIDER,
                type = WalletTransactionType.DELIVERY_EARNING_CREDIT,
                description = "Delivery Earning (80% Split) • #QD-6998",
                subDescription = "Indiranagar -> MG Road • Verified Drop OTP",
                amountCents = 12800L,
                isIncoming = true,
                relatedOrderId = "QD-6998",
                newBalanceCents = 148000L,
                outstandingDueCents = 9000L,
                status = WalletTransactionStatus.VERIFIED,
                gatewayPaymentId = "SETTLE-QD-6998"
            ),
            WalletTransaction(
                id = "TXN-9003",
                userId = "RIDER-101",
                userRole = WalletAccountRole.RIDER,
                type = WalletTransactionType.COMMISSION_DEBT_ACCRUED,
                description = "Platform Commission Debt (20% COD) • #QD-6998",
                subDescription = "20% Admin platform fee accrued on cash collection",
                amountCents = 3200L,
                isIncoming = false,
                relatedOrderId = "QD-6998",
                newBalanceCents = 135200L,
                outstandingDueCents = 9000L,
                status = WalletTransactionStatus.VERIFIED
            ),
            WalletTransaction(
                id = "TXN-9002",
                userId = "RIDER-101",
                userRole = WalletAccountRole.RIDER,
                type = WalletTransactionType.WALLET_TOP_UP,
                description = "Partner Wallet Recharge via UPI",
                subDescription = "Instant UPI Deposit • Ref #UPI884120",
                amountCents = 50000L,
                isIncoming = true,
                relatedOrderId = null,
                newBalanceCents = 135200L,
                outstandingDueCents = 5800L,
                status = WalletTransactionStatus.VERIFIED,
                gatewayPaymentId = "pay_rzp_884120"
            ),
            WalletTransaction(
                id = "TXN-9001",
                userId = "CUST-1001",
                userRole = WalletAccountRole.CUSTOMER,
                type = WalletTransactionType.WALLET_TOP_UP,
                description = "Quick Delivery Wallet Top-Up",
                subDescription = "Added via UPI Autopay • Instant Credit",
                amountCents = 100000L,
                isIncoming = true,
                relatedOrderId = null,
                newBalanceCents = 100000L,
                outstandingDueCents = 4500L
            ),
            WalletTransaction(
                id = "TXN-9000",
                userId = "CUST-1001",
                userRole = WalletAccountRole.CUSTOMER,
                type = WalletTransactionType.ORDER_PAYMENT_DEBIT,
                description = "Parcel Booking Fare • #QD-6995",
                subDescription = "HSR Layout -> Koramangala • Bike Parcel",
                amountCents = 15000L,
                isIncoming = false,
                relatedOrderId = "QD-6995",
                newBalanceCents = 85000L,
                outstandingDueCents = 4500L
            ),
            WalletTransaction(
                id = "TXN-8999",
                userId = "CUST-1001",
                userRole = WalletAccountRole.CUSTOMER,
                type = WalletTransactionType.COMMISSION_DEBT_ACCRUED,
                description = "Platform Service / Surge Fee Due",
                subDescription = "Pending COD platform adjustment fee",
                amountCents = 4500L,
                isIncoming = false,
                relatedOrderId = "QD-6995",
                newBalanceCents = 85000L,
                outstandingDueCents = 4500L
            )
        )
    }

    /**
     * Reads the field through reflection so this class does not need BuildConfig at compile time.
     * A missing class or field, a non-String value, or a blank value all yield defaultValue. A
     * non-blank value is trimmed.
     */
    private fun readBuildConfigField(fieldName: String, defaultValue: String): String {
        return try {
            val buildConfigClass = Class.forName("com.example.core.BuildConfig")
            val field = buildConfigClass.getField(fieldName)
            val value = field.get(null) as? String
            if (value.isNullOrBlank()) defaultValue else value.trim()
        } catch (e: Throwable) {
            defaultValue
        }
    }

    fun getGatewayMerchantConfig(): GatewayMerchantConfig {
        val gatewayProvider = readBuildConfigField("QUICK_DELIVERY_PAYMENT_GATEWAY_PROVIDER", "RAZORPAY_INDIA")
        val gatewayEnv = readBuildConfigField("QUICK_DELIVERY_PAYMENT_GATEWAY_MODE", "TEST")
        val razorpayKeyId = readBuildConfigField("QUICK_DELIVERY_RAZORPAY_KEY_ID", "CONFIGURE_IN_AI_STUDIO_SECRETS")
        val razorpayKeySecret = readBuildConfigField("QUICK_DELIVERY_RAZORPAY_KEY_SECRET", "CONFIGURE_IN_AI_STUDIO_SECRETS")
        val companyBankAccount = readBuildConfigField("QUICK_DELIVERY_COMPANY_BANK_ACCOUNT", "HDFC-XXXX-8821 (IFSC: HDFC0001234)")

        // Live mode needs all three: a non-placeholder key id, a non-placeholder key secret, and
        // the mode LIVE in any case. For example, the mode "live" with both keys set gives
        // LIVE_PRODUCTION, but the mode LIVE with the secret left at its default gives
        // TEST_SANDBOX.
        val isLiveMode = razorpayKeyId.isNotBlank() && razorpayKeyId != "CONFIGURE_IN_AI_STUDIO_SECRETS" &&
                razorpayKeySecret.isNotBlank() && razorpayKeySecret != "CONFIGURE_IN_AI_STUDIO_SECRETS" &&
                gatewayEnv.equals("LIVE", ignoreCase = true)

        val computedEnv = if (isLiveMode) {
            GatewayEnvironmentMode.LIVE_PRODUCTION
        } else {
            GatewayEnvironmentMode.TEST_SANDBOX
        }

        // Direct-to-rider UPI is offered only when the admin flag is on and at least one rider
        // both supports it and has a non-blank UPI id. Verification and duty status are not
        // checked here.
        val showDirectUpi = _automationConfig.value.allowDirectToRiderUpi && _riders.value.any { it.supportsDirectToRiderUpi && it.verifiedUpiId.isNotBlank() }

        // Keeps the enum's declaration order. DIRECT_RIDER_UPI is the only method that can be
        // dropped.
        val activeMethods = CustomerPaymentMethod.values().filter { method ->
            if (method == CustomerPaymentMethod.DIRECT_RIDER_UPI) {
                showDirectUpi
            } else {
                true
            }
        }

        // Any provider name containing RAZORPAY, in any case, is shown under one display name.
        // Other names pass through unchanged. The gateway fee is a fixed 2.0 percent here.
        return GatewayMerchantConfig(
            providerName = if (gatewayProvider.contains("RAZORPAY", ignoreCase = true)) "Razorpay India Gateway" else gatewayProvider,
            environmentMode = computedEnv,
            isLiveCredentialsConfigured = isLiveMode,
            activeCustomerPaymentMethods = activeMethods,
            enabledUpiApps = UpiAppOption.values().toList(),
            allowDirectToRiderUpi = showDirectUpi,
            gatewayFeePercentage = 2.0,
            registeredBankAccount = companyBankAccount
        )
    }

    /**
     * Runs during construction through the _companyWalletSummary initializer, so it depends on the
     * initialization order noted there. The totals agree with the seeded ledger: 76600 gross and
     * 18500 due from riders.
     */
    private fun defaultCompanyWalletSummary(): CompanyWalletSummary {
        val gwConfig = getGatewayMerchantConfig()
        return CompanyWalletSummary(
            totalGrossCollectionsCents = 76600L,
            totalCompanyRetainedRevenueCents = 19600L,
            customerPendingSettlementsCents = 42000L, // ₹420.00 due to customers
            riderPayableCompensationCents = 38500L, // ₹385.00 accrued to riders
            riderPendingCommissionReceivablesCents = 18500L, // ₹185.00 due from riders
            riderVerifiedCommissionRepaidCents = 15000L,
            companyAvailableBankSettlementCents = 62800L,
            pendingGatewaySettlementCents = 1200L,
            companyBankSettledTotalCents = 0L,
            companyUtrReconciledTotalCents = 0L,
            registeredBankAccount = gwConfig.registeredBankAccount,
            activeGatewayProvider = gwConfig.providerName,
            gatewayMode = gwConfig.environmentMode
        )
    }

    /**
     * Newest first. The balance runs 42000, then +20000 to 61600, then +15000 to 76600. The 8004
     * receivable is a debit that leaves the balance at 76600 and instead raises the rider's
     * repayable amount from 15300 to 18500, after the 15000 repayment had lowered it from 30300.
     */
    private fun defaultCompanyLedgerEntries(): List<CompanyLedgerEntry> {
        return listOf(
            CompanyLedgerEntry(
                id = "LEDGER-8004",
                entryType = CompanyLedgerEntryType.RIDER_COMMISSION_RECEIVABLE,
                description = "Rider Commission Receivable (20% COD) • #QD-6998",
                subDescription = "Test Rider A (RIDER-101) collected cash; 20% commission owed to Company",
                amountCents = 3200L,
                isCredit = false,
                relatedOrderId = "QD-6998",
                relatedUserId = "RIDER-101",
                gatewayReferenceId = "COD-REC-QD-6998",
                newBalanceCents = 76600L,
                riderRepayableBalanceCents = 18500L
            ),
            CompanyLedgerEntry(
                id = "LEDGER-8003",
                entryType = CompanyLedgerEntryType.RIDER_COMMISSION_REPAID,
                description = "Verified Rider Commission Repayment • RIDER-101",
                subDescription = "Test Rider A repaid commission via Google Pay UPI",
                amountCents = 15000L,
                isCredit = true,
                relatedUserId = "RIDER-101",
                gatewayReferenceId = "pay_rzp_repay_7712",
                newBalanceCents = 76600L,
                riderRepayableBalanceCents = 15300L
            ),
            CompanyLedgerEntry(
                id = "LEDGER-8002",
                entryType = CompanyLedgerEntryType.CUSTOMER_GATEWAY_COLLECTION,
                description = "Online Gateway Collection (UPI) • #QD-6994",
                subDescription = "Collected by Company via Razorpay UPI (Pending T+1 Bank Settlement)",
                amountCents = 20000L,
                isCredit = true,
                relatedOrderId = "QD-6994",
                gatewayReferenceId = "pay_rzp_cust_6994",
                newBalanceCents = 61600L,
                riderRepayableBalanceCents = 30300L
            ),
            CompanyLedgerEntry(
                id = "LEDGER-8001",
                entryType = CompanyLedgerEntryType.BANK_SETTLEMENT_PAYOUT,
                description = "Bank Settlement Transfer • UTR-HDFC-992018",
                subDescription = "Settled to Company Registered Bank Account HDFC-XXXX-8821",
                amountCents = 42000L,
                isCredit = true,
                gatewayReferenceId = "settle_rzp_992018",
                bankSettlementUtr = "UTR-HDFC-992018",
                newBalanceCents = 42000L,
                riderRepayableBalanceCents = 30300L
            )
        )
    }

    /**
     * The net amount is gross minus the gateway fee: 42800 - 800 = 42000, the same amount as the
     * bank payout in LEDGER-8001.
     */
    private fun defaultCompanySettlements(): List<CompanySettlementRecord> {
        return listOf(
            CompanySettlementRecord(
                id = "SETTLE-5001",
                utrReference = "UTR-HDFC-992018",
                grossAmountCents = 42800L,
                gatewayFeeCents = 800L, // ₹8.00
                netSettledAmountCents = 42000L, // ₹420.00
                targetBankAccount = "HDFC-XXXX-8821 (IFSC: HDFC0001234)",
                status = CompanySettlementStatus.SETTLED_IN_BANK,
                relatedOrderIds = listOf("QD-6990", "QD-6992")
            )
        )
    }

    companion object {
        /**
         * Renaming this points at a new, empty preferences file, so previously saved state would
         * no longer be read.
         */
        private const val PREFS_NAME = "quick_delivery_authoritative_store_v2"

        @Volatile
        private var INSTANCE: SharedOrderRepository? = null

        // Double-checked locking so only one repository is ever created per process.
        fun getInstance(context: Context): SharedOrderRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SharedOrderRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

}
