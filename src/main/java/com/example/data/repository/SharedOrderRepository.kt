/*
 * Keeps the app's orders, riders, customers, wallets, gateway payments, company books,
 * notifications and audit log in memory as private MutableStateFlows exposed read-only, replacing
 * whole lists with updated copies on each change. An order passes createCustomerOrder's gates, is
 * matched to the nearest rider passing checkRiderEligibilityForNewOrder, and moves through accept,
 * pickup OTP and delivery OTP, where the fare seal is checked and money is posted in paise.
 * Gateway payments run initiate, sign and verifyAndProcessGatewayCallback, which posts by purpose
 * and indexes SUCCESS callbacks against replays. Admin calls pass requireAdminRole first; only
 * automation settings and RIDER-101's shift state reach SharedPreferences.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.AddressDetails
import com.example.data.model.AdminAutomationConfig
import com.example.data.model.AppNotificationEvent
import com.example.data.model.BackendAuditLogEntry
import com.example.data.model.BlacklistedIpEntry
import com.example.data.model.CompanyLedgerEntry
import com.example.data.model.CompanyLedgerEntryType
import com.example.data.model.CompanySettlementRecord
import com.example.data.model.CompanySettlementStatus
import com.example.data.model.CompanyWalletSummary
import com.example.data.model.ComplaintResolutionStatus
import com.example.data.model.ConnectionHealthState
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.CustomerProfile
import com.example.data.model.FirewallConfig
import com.example.data.model.GatewayCallbackStatus
import com.example.data.model.GatewayEnvironmentMode
import com.example.data.model.GatewayMerchantConfig
import com.example.data.model.GatewayPaymentOrder
import com.example.data.model.OrderStatus
import com.example.data.model.PackageDetails
import com.example.data.model.PackageType
import com.example.data.model.PaymentComplaint
import com.example.data.model.PaymentVerificationStatus
import com.example.data.model.PricingConfig
import com.example.data.model.PricingVersionRecord
import com.example.data.model.RiderChatMessage
import com.example.data.model.RiderProfile
import com.example.data.model.RiderShiftStatus
import com.example.data.model.RiderVerificationStatus
import com.example.data.model.RiderWorkMode
import com.example.data.model.SecurityShieldSummary
import com.example.data.model.SecurityThreatEvent
import com.example.data.model.SecurityThreatType
import com.example.data.model.SurgePreset
import com.example.data.model.SyncConnectionStatus
import com.example.data.model.ThreatSeverity
import com.example.data.model.UpiAppOption
import com.example.data.model.VehicleType
import com.example.data.model.WalletAccountRole
import com.example.data.model.WalletTransaction
import com.example.data.model.WalletTransactionStatus
import com.example.data.model.WalletTransactionType
import com.example.data.model.WorkModeRuleConfig
import com.example.data.network.QuickDeliveryApiClient
import com.example.data.pricing.ServerFareEngine
import com.example.security.AntiAbuseSecurityEngine
import com.example.security.ApplicationFirewallEngine
import com.example.security.CryptoSecurityEngine
import com.example.security.OrderAlertSoundManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlin.math.round
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The constructor is private, so outside code obtains the repository through getInstance. The
 * context argument is read once, to take its application context, so no Activity or Service
 * reference is kept. Property initializers below run top to bottom before the init block, and some
 * of them read properties declared earlier.
 */
class SharedOrderRepository private constructor(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Private preferences file named by PREFS_NAME. It holds only the keys that
     * persistSettingsSnapshot writes and restorePersistedSettingsIfAvailable reads: the automation
     * flags, the service radius, the two daily order limits and RIDER-101's work mode, shift and
     * online flag. Orders, wallets and ledgers are not stored here, so they return to their
     * defaults when the process restarts.
     */
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Maps a trimmed client idempotency key to the id of the order it created. createCustomerOrder
     * fills it only after every check has passed, and a second create with the same key fails with
     * the earlier order id in the message. Entries stay until resetOrdersAndStateForTesting clears
     * the map, and the map lives only in memory.
     */
    private val idempotencyKeyRegistry = ConcurrentHashMap<String, String>()
    /**
     * Replay index for gateway callbacks, filled only by the SUCCESS branch of
     * verifyAndProcessGatewayCallback. Each successful callback is stored under its trimmed
     * payment id and, when one was given, also under its trimmed idempotency key, so both kinds of
     * key share this one map and point to the same updated gateway order.
     */
    private val processedGatewayCallbacks = ConcurrentHashMap<String, GatewayPaymentOrder>()
    /**
     * Settlement transactions already processed, keyed by trimmed idempotency key.
     */
    private val processedSettlementIdempotencyKeys = ConcurrentHashMap<String, WalletTransaction>()

    /**
     * Seeded from ServerFareEngine when the repository is built, then refreshed by
     * seedInitialOrder, recoverConnectionAndSync, the two admin pricing methods and the test
     * reset. It mirrors the engine and holds no pricing rules of its own.
     */
    private val _pricingConfig = MutableStateFlow(ServerFareEngine.getPricingConfig())
    val pricingConfig: StateFlow<PricingConfig> = _pricingConfig.asStateFlow()

    /**
     * Starts from the model's defaults; restorePersistedSettingsIfAvailable then overwrites
     * auto-match, auto-assign, the service radius and the two daily limits. Every other field,
     * such as the debt ceiling, the wallet minimum, the concurrent limits and the shift hours, is
     * not persisted and returns to its default on each start.
     */
    private val _automationConfig = MutableStateFlow(
        AdminAutomationConfig()
    )
    val automationConfig: StateFlow<AdminAutomationConfig> = _automationConfig.asStateFlow()

    /**
     * Starts as CONNECTED, with the sync time stamped at construction.
     */
    private val _connectionHealth = MutableStateFlow(ConnectionHealthState())
    val connectionHealth: StateFlow<ConnectionHealthState> = _connectionHealth.asStateFlow()

    /**
     * Newest entry first, capped at 60 by recordAuditLog, and kept only in memory.
     */
    private val _auditLogs = MutableStateFlow<List<BackendAuditLogEntry>>(emptyList())
    val auditLogs: StateFlow<List<BackendAuditLogEntry>> = _auditLogs.asStateFlow()

    /**
     * Must stay declared above _companyWalletSummary. That field's initializer calls
     * getGatewayMerchantConfig, which reads this list and _automationConfig while the repository
     * is being constructed.
     */
    private val _riders = MutableStateFlow(defaultRidersList())
    val riders: StateFlow<List<RiderProfile>> = _riders.asStateFlow()

    private val _customers = MutableStateFlow(defaultCustomersList())
    val customers: StateFlow<List<CustomerProfile>> = _customers.asStateFlow()

    private val _walletTransactions = MutableStateFlow(defaultWalletTransactionsList())
    val walletTransactions: StateFlow<List<WalletTransaction>> = _walletTransactions.asStateFlow()

    /**
     * Starts empty. initiateGatewayPaymentOrder prepends PENDING entries, and
     * verifyAndProcessGatewayCallback replaces them in place. createCustomerOrder looks up a
     * client-named gateway order here to decide whether a company-collected payment counts as
     * verified.
     */
    private val _gatewayOrders = MutableStateFlow<List<GatewayPaymentOrder>>(emptyList())
    val gatewayOrders: StateFlow<List<GatewayPaymentOrder>> = _gatewayOrders.asStateFlow()

    /**
     * The initializer runs getGatewayMerchantConfig, which reads _automationConfig and _riders.
     * Both are declared above, so they already hold values at this point. Moving this line above
     * them would read them before assignment and fail with a NullPointerException during
     * construction. Totals are in paise and are changed by the delivery, callback, settlement and
     * admin methods.
     */
    private val _companyWalletSummary = MutableStateFlow(defaultCompanyWalletSummary())
    val companyWalletSummary: StateFlow<CompanyWalletSummary> = _companyWalletSummary.asStateFlow()

    /**
     * Sample company ledger, newest first; every posting method prepends to it.
     */
    private val _companyLedgerEntries = MutableStateFlow(defaultCompanyLedgerEntries())
    val companyLedgerEntries: StateFlow<List<CompanyLedgerEntry>> = _companyLedgerEntries.asStateFlow()

    /**
     * Bank settlements, newest first; settlePendingGatewayFundsToBankAdmin prepends to it.
     */
    private val _companySettlements = MutableStateFlow(defaultCompanySettlements())
    val companySettlements: StateFlow<List<CompanySettlementRecord>> = _companySettlements.asStateFlow()

    /**
     * Starts empty and is filled by seedInitialOrder from the init block. New orders are
     * prepended, so index 0 is the newest. syncAlarmStateWithOrders relies on that when it picks
     * the first searching order.
     */
    private val _orders = MutableStateFlow<List<CustomerOrder>>(emptyList())
    val orders: StateFlow<List<CustomerOrder>> = _orders.asStateFlow()

    /**
     * Starts empty. Within this class only resolveComplaintAdmin touches it, and that method
     * updates an existing complaint by id rather than adding one.
     */
    private val _complaints = MutableStateFlow<List<PaymentComplaint>>(emptyList())
    val complaints: StateFlow<List<PaymentComplaint>> = _complaints.asStateFlow()

    /**
     * Newest event first, capped at 40 by pushNotification. This list is what in-app inboxes
     * observe, and it is separate from Android system notifications.
     */
    private val _notifications = MutableStateFlow<List<AppNotificationEvent>>(emptyList())
    val notifications: StateFlow<List<AppNotificationEvent>> = _notifications.asStateFlow()

    /**
     * Restore must run before seeding. seedInitialOrder picks its candidate rider through the
     * eligibility rules, which read the restored automation settings and RIDER-101's restored
     * online and shift state. If RIDER-101 was saved as offline, for example, the seeded order
     * gets no candidate.
     */
    init {
        restorePersistedSettingsIfAvailable()

        seedInitialOrder()
    }

    /**
     * Sample customers used at construction and by resetOrdersAndStateForTesting. The first has
     * ₹850.00 in the wallet and ₹45.00 of dues. The second carries a penalty, two cancellations
     * and ₹25.00 of dues, so settleCommissionDebt has something to clear for both.
     */
    private fun defaultCustomersList(): List<CustomerProfile> {
        return listOf(
            CustomerProfile(
                customerId = "CUST-1001",
                name = "Test Customer A",
                mobileNumber = "9000000001",
                email = "customer.a@mail.example",
                isSuspended = false,
                cancellationCount = 0,
                penaltyAmountInr = 0.0,
                walletBalanceInr = 850.0,
                commissionDebtInr = 45.0,
                behaviorRating = 4.9
            ),
            CustomerProfile(
                customerId = "CUST-1002",
                name = "Test Customer B",
                mobileNumber = "9000000002",
                email = "customer.b@mail.example",
                isSuspended = false,
                cancellationCount = 2,
                penaltyAmountInr = 25.0, // ₹25 No-Show Adjustment Fee
                walletBalanceInr = 420.0,
                commissionDebtInr = 25.0, // ₹25.00 Company Commission Adjustment Due
                behaviorRating = 4.2,
                lastRiderFeedbackNote = "Late at pickup gate"
            )
        )
    }

    /**
     * Sample riders. RIDER-101 is the only one that can pass checkRiderEligibilityForNewOrder,
     * because RIDER-102 is PENDING with account status PENDING_KYC, which fails the first check;
     * it is also offline with its shift ended. Both riders have a UPI id and direct-UPI support,
     * which getGatewayMerchantConfig uses when deciding whether to offer direct rider UPI.
     */
    private fun defaultRidersList(): List<RiderProfile> {
        return listOf(
            RiderProfile(
                riderId = "RIDER-101",
                name = "Test Rider A",
                mobile = "9000000003",
                email = "rider.a@mail.example",
                aadhaarNumber = "XXXX-XXXX-8291",
                panNumber = "ABCDE1234F",
                vehicleType = VehicleType.BIKE,
                vehicleNumber = "KA-01-EQ-4455",
                verificationStatus = RiderVerificationStatus.VERIFIED,
                accountStatus = "ACTIVE",
                isOnline = true,
                walletBalanceInr = 1480.0, // ₹1480.00
                commissionDebtInr = 90.0, // ₹90.00
                totalDeliveries = 32,
                workMode = RiderWorkMode.FULL_TIME,
                shiftStatus = RiderShiftStatus.ON_ACTIVE_SHIFT,
                completedOrdersToday = 0,
                currentLat = 12.97840,
                currentLng = 77.64080,
                verifiedUpiId = "rider.a@okaxis",
                supportsDirectToRiderUpi = true
            ),
            RiderProfile(
                riderId = "RIDER-102",
                name = "Test Rider B",
                mobile = "9000000004",
                email = "rider.b@mail.example",
                aadhaarNumber = "XXXX-XXXX-4410",
                panNumber = "FGHIJ5678K",
                vehicleType = VehicleType.SCOOTER,
                vehicleNumber = "KA-05-MN-9012",
                verificationStatus = RiderVerificationStatus.PENDING,
                accountStatus = "PENDING_KYC",
                isOnline = false,
                walletBalanceInr = 620.0, // ₹620.00
                commissionDebtInr = 95.0, // ₹95.00
                totalDeliveries = 14,
                workMode = RiderWorkMode.PART_TIME,
                shiftStatus = RiderShiftStatus.ENDED_AT_HOME,
                completedOrdersToday = 0,
                currentLat = 12.93520,
                currentLng = 77.62450,
                verifiedUpiId = "rider.b@ybl",
                supportsDirectToRiderUpi = true
            )
        )
    }

    /**
     * Sample history, newest first by descending id. Amounts are whole paise. For example,
     * TXN-9004's 12800 paise is a ₹128.00 earning, and its balanceAfterPaise of 148000 matches
     * RIDER-101's starting wallet of ₹1480.00.
     */
    private fun defaultWalletTransactionsList(): List<WalletTransaction> {
        return listOf(
            WalletTransaction(
                transactionId = "TXN-9004",
                accountId = "RIDER-101",
                accountRole = WalletAccountRole.RIDER,
                type = WalletTransactionType.DELIVERY_EARNING_CREDIT,
                title = "Delivery Earning (80% Split) • #QD-6998",
                subtitle = "Indiranagar -> MG Road • Verified Drop OTP",
                amountPaise = 12800L,
                isCredit = true,
                orderId = "QD-6998",
                balanceAfterPaise = 148000L,
                commissionDebtAfterPaise = 9000L,
                paymentStatus = WalletTransactionStatus.VERIFIED,
                gatewayReferenceId = "SETTLE-QD-6998"
            ),
            WalletTransaction(
                transactionId = "TXN-9003",
                accountId = "RIDER-101",
                accountRole = WalletAccountRole.RIDER,
                type = WalletTransactionType.COMMISSION_DEBT_ACCRUED,
                title = "Platform Commission Debt (20% COD) • #QD-6998",
                subtitle = "20% Admin platform fee accrued on cash collection",
                amountPaise = 3200L,
                isCredit = false,
                orderId = "QD-6998",
                balanceAfterPaise = 135200L,
                commissionDebtAfterPaise = 9000L,
                paymentStatus = WalletTransactionStatus.VERIFIED
            ),
            WalletTransaction(
                transactionId = "TXN-9002",
                accountId = "RIDER-101",
                accountRole = WalletAccountRole.RIDER,
                type = WalletTransactionType.WALLET_TOP_UP,
                title = "Partner Wallet Recharge via UPI",
                subtitle = "Instant UPI Deposit • Ref #UPI884120",
                amountPaise = 50000L,
                isCredit = true,
                orderId = null,
                balanceAfterPaise = 135200L,
                commissionDebtAfterPaise = 5800L,
                paymentStatus = WalletTransactionStatus.VERIFIED,
                gatewayReferenceId = "pay_rzp_884120"
            ),
            WalletTransaction(
                transactionId = "TXN-9001",
                accountId = "CUST-1001",
                accountRole = WalletAccountRole.CUSTOMER,
                type = WalletTransactionType.WALLET_TOP_UP,
                title = "Quick Delivery Wallet Top-Up",
                subtitle = "Added via UPI Autopay • Instant Credit",
                amountPaise = 100000L,
                isCredit = true,
                orderId = null,
                balanceAfterPaise = 100000L,
                commissionDebtAfterPaise = 4500L
            ),
            WalletTransaction(
                transactionId = "TXN-9000",
                accountId = "CUST-1001",
                accountRole = WalletAccountRole.CUSTOMER,
                type = WalletTransactionType.ORDER_PAYMENT_DEBIT,
                title = "Parcel Booking Fare • #QD-6995",
                subtitle = "HSR Layout -> Koramangala • Bike Parcel",
                amountPaise = 15000L,
                isCredit = false,
                orderId = "QD-6995",
                balanceAfterPaise = 85000L,
                commissionDebtAfterPaise = 4500L
            ),
            WalletTransaction(
                transactionId = "TXN-8999",
                accountId = "CUST-1001",
                accountRole = WalletAccountRole.CUSTOMER,
                type = WalletTransactionType.COMMISSION_DEBT_ACCRUED,
                title = "Platform Service / Surge Fee Due",
                subtitle = "Pending COD platform adjustment fee",
                amountPaise = 4500L,
                isCredit = false,
                orderId = "QD-6995",
                balanceAfterPaise = 85000L,
                commissionDebtAfterPaise = 4500L
            )
        )
    }

    /**
     * Looks up a BuildConfig class by name at runtime and reads one static field from it. Any
     * Throwable on the way, such as a missing class or field, falls back to defaultValue. A
     * non-String value becomes null through the safe cast, and null or blank also gives the
     * default. Otherwise the value is returned trimmed, so a field holding " LIVE " comes back as
     * "LIVE".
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

    /**
     * Rebuilt from build fields and current repository state on every call, with no caching. A
     * change to the automation config or to riders' UPI data therefore shows up in the next call.
     * createCustomerOrder checks the chosen method against supportedMethods, and
     * initiateGatewayPaymentOrder copies environmentMode into each gateway order.
     */
    fun getGatewayMerchantConfig(): GatewayMerchantConfig {
        val gatewayProvider = readBuildConfigField("QUICK_DELIVERY_PAYMENT_GATEWAY_PROVIDER", "RAZORPAY_INDIA")
        val gatewayEnv = readBuildConfigField("QUICK_DELIVERY_PAYMENT_GATEWAY_MODE", "TEST")
        val razorpayKeyId = readBuildConfigField("QUICK_DELIVERY_RAZORPAY_KEY_ID", "CONFIGURE_IN_AI_STUDIO_SECRETS")
        val razorpayKeySecret = readBuildConfigField("QUICK_DELIVERY_RAZORPAY_KEY_SECRET", "CONFIGURE_IN_AI_STUDIO_SECRETS")
        val companyBankAccount = readBuildConfigField("QUICK_DELIVERY_COMPANY_BANK_ACCOUNT", "HDFC-XXXX-8821 (IFSC: HDFC0001234)")

        // Live mode needs all three conditions. The key id and key secret must both be non-blank
        // and differ from the placeholder default, and the mode field must equal LIVE in any
        // letter case. For example, mode "live" with both keys set gives LIVE_PRODUCTION, while
        // mode LIVE with the secret left at the default gives TEST_SANDBOX.
        val isLiveMode = razorpayKeyId.isNotBlank() && razorpayKeyId != "CONFIGURE_IN_AI_STUDIO_SECRETS" &&
                razorpayKeySecret.isNotBlank() && razorpayKeySecret != "CONFIGURE_IN_AI_STUDIO_SECRETS" &&
                gatewayEnv.equals("LIVE", ignoreCase = true)

        val computedEnv = if (isLiveMode) {
            GatewayEnvironmentMode.LIVE_PRODUCTION
        } else {
            GatewayEnvironmentMode.TEST_SANDBOX
        }

        // Direct rider UPI is offered only when the admin config allows it and at least one rider
        // in the list supports it and has a non-blank verified UPI id. That rider can be online or
        // offline, verified or not. With the sample riders both qualify, so the admin flag alone
        // decides.
        val showDirectUpi = _automationConfig.value.allowDirectToRiderUpi && _riders.value.any { it.supportsDirectToRiderUpi && it.verifiedUpiId.isNotBlank() }

        // Every enum constant other than DIRECT_RIDER_UPI is kept, in declaration order;
        // DIRECT_RIDER_UPI follows showDirectUpi.
        val activeMethods = CustomerPaymentMethod.values().filter { method ->
            if (method == CustomerPaymentMethod.DIRECT_RIDER_UPI) {
                showDirectUpi
            } else {
                true
            }
        }

        // keyIdConfigured mirrors isLiveMode, so it is false in sandbox even when a key id is
        // present. The provider name becomes a fixed display name when the configured provider
        // string contains RAZORPAY in any case, and is used as given otherwise. gatewayFeePercent
        // is fixed at 2.0, the same rate the CUSTOMER_ORDER callback deducts.
        return GatewayMerchantConfig(
            providerName = if (gatewayProvider.contains("RAZORPAY", ignoreCase = true)) "Razorpay India Gateway" else gatewayProvider,
            environmentMode = computedEnv,
            keyIdConfigured = isLiveMode,
            supportedMethods = activeMethods,
            supportedUpiApps = UpiAppOption.values().toList(),
            directToRiderUpiSupported = showDirectUpi,
            gatewayFeePercent = 2.0,
            registeredBankAccount = companyBankAccount
        )
    }

    /**
     * Sample company totals in paise, for example 62800 paise (₹628.00) of verified available
     * funds and 18500 paise (₹185.00) due from riders. The bank account, provider name and mode
     * come from the current merchant config, so this must run after _riders and _automationConfig
     * exist.
     */
    private fun defaultCompanyWalletSummary(): CompanyWalletSummary {
        val gwConfig = getGatewayMerchantConfig()
        return CompanyWalletSummary(
            totalGatewayCustomerCollectionsPaise = 76600L,
            totalEarnedCommissionPaise = 19600L,
            outstandingRiderCommissionReceivablePaise = 18500L, // ₹185.00 due from riders
            totalRiderCommissionRepaidPaise = 15000L,
            verifiedAvailableFundsPaise = 62800L,
            pendingGatewaySettlementPaise = 1200L,
            settledInBankPaise = 0L,
            registeredBankAccount = gwConfig.registeredBankAccount,
            gatewayProviderName = gwConfig.providerName,
            gatewayEnvironmentMode = gwConfig.environmentMode
        )
    }

    /**
     * Sample company ledger, newest first. Each entry records the running available funds and
     * outstanding receivable after it. A receivable entry has isCreditToCompany false because the
     * cash is still with the rider.
     */
    private fun defaultCompanyLedgerEntries(): List<CompanyLedgerEntry> {
        return listOf(
            CompanyLedgerEntry(
                entryId = "LEDGER-8004",
                type = CompanyLedgerEntryType.RIDER_COMMISSION_RECEIVABLE,
                title = "Rider Commission Receivable (20% COD) • #QD-6998",
                subtitle = "Test Rider A (RIDER-101) collected cash; 20% commission owed to Company",
                amountPaise = 3200L,
                isCreditToCompany = false,
                orderId = "QD-6998",
                riderId = "RIDER-101",
                transactionReference = "COD-REC-QD-6998",
                availableCompanyFundsAfterPaise = 76600L,
                outstandingReceivableAfterPaise = 18500L
            ),
            CompanyLedgerEntry(
                entryId = "LEDGER-8003",
                type = CompanyLedgerEntryType.RIDER_COMMISSION_REPAID,
                title = "Verified Rider Commission Repayment • RIDER-101",
                subtitle = "Test Rider A repaid commission via Google Pay UPI",
                amountPaise = 15000L,
                isCreditToCompany = true,
                riderId = "RIDER-101",
                transactionReference = "pay_rzp_repay_7712",
                availableCompanyFundsAfterPaise = 76600L,
                outstandingReceivableAfterPaise = 15300L
            ),
            CompanyLedgerEntry(
                entryId = "LEDGER-8002",
                type = CompanyLedgerEntryType.CUSTOMER_GATEWAY_COLLECTION,
                title = "Online Gateway Collection (UPI) • #QD-6994",
                subtitle = "Collected by Company via Razorpay UPI (Pending T+1 Bank Settlement)",
                amountPaise = 20000L,
                isCreditToCompany = true,
                orderId = "QD-6994",
                transactionReference = "pay_rzp_cust_6994",
                availableCompanyFundsAfterPaise = 61600L,
                outstandingReceivableAfterPaise = 30300L
            ),
            CompanyLedgerEntry(
                entryId = "LEDGER-8001",
                type = CompanyLedgerEntryType.BANK_SETTLEMENT_PAYOUT,
                title = "Bank Settlement Transfer • UTR-HDFC-992018",
                subtitle = "Settled to Company Registered Bank Account HDFC-XXXX-8821",
                amountPaise = 42000L,
                isCreditToCompany = true,
                transactionReference = "settle_rzp_992018",
                bankSettlementUtr = "UTR-HDFC-992018",
                availableCompanyFundsAfterPaise = 42000L,
                outstandingReceivableAfterPaise = 30300L
            )
        )
    }

    /**
     * One sample bank settlement whose numbers agree. Gross 42800 paise minus an 800 paise fee
     * gives 42000 paise net settled, the same amount as the bank-settlement ledger entry.
     */
    private fun defaultCompanySettlements(): List<CompanySettlementRecord> {
        return listOf(
            CompanySettlementRecord(
                settlementId = "SETTLE-5001",
                utrNumber = "UTR-HDFC-992018",
                grossGatewayAmountPaise = 42800L,
                gatewayFeePaise = 800L, // ₹8.00
                netSettledToBankPaise = 42000L, // ₹420.00
                destinationBankAccount = "HDFC-XXXX-8821 (IFSC: HDFC0001234)",
                status = CompanySettlementStatus.SETTLED_IN_BANK,
                orderIdsIncluded = listOf("QD-6990", "QD-6992")
            )
        )
    }

    /**
     * Reads the saved settings using the same defaults a fresh install would have: auto-match on,
     * auto-assign off, a 15 km radius, 24 full-time and 10 part-time daily orders. runCatching
     * swallows any failure, such as a key stored with another type. The config is assigned before
     * the rider keys are read, so a failure in the rider part still leaves the restored config in
     * place.
     */
    private fun restorePersistedSettingsIfAvailable() {
        runCatching {
            val autoMatch = prefs.getBoolean("auto_match_riders", true)
            val autoAssignWithoutConsent = prefs.getBoolean("auto_assign_no_consent", false)
            val serviceRadius = prefs.getFloat("service_radius_km", 15f).toDouble()
            val ftMax = prefs.getInt("ft_max_daily_orders", 24)
            val ptMax = prefs.getInt("pt_max_daily_orders", 10)

            // copy keeps every unsaved field, and the nested copy keeps the other work-mode rules,
            // so only the five saved values change.
            _automationConfig.value = _automationConfig.value.copy(
                autoMatchEligibleRiders = autoMatch,
                autoAssignWithoutRiderConsent = autoAssignWithoutConsent,
                serviceRadiusKm = serviceRadius,
                workModeRules = _automationConfig.value.workModeRules.copy(
                    fullTimeMaxDailyOrders = ftMax,
                    partTimeMaxDailyOrders = ptMax
                )
            )

            // RIDER-101 is restored only when both its mode name and its shift name were saved; a
            // missing online flag counts as online.
            val rider101WorkMode = prefs.getString("rider_101_work_mode", null)
            val rider101ShiftStatus = prefs.getString("rider_101_shift_status", null)
            val rider101IsOnline = prefs.getBoolean("rider_101_is_online", true)
            if (rider101WorkMode != null && rider101ShiftStatus != null) {
                // A stored name that no longer matches an enum constant falls back to FULL_TIME or
                // ON_ACTIVE_SHIFT instead of aborting the restore.
                val mode = runCatching { RiderWorkMode.valueOf(rider101WorkMode) }.getOrDefault(RiderWorkMode.FULL_TIME)
                val shift = runCatching { RiderShiftStatus.valueOf(rider101ShiftStatus) }.getOrDefault(RiderShiftStatus.ON_ACTIVE_SHIFT)
                _riders.value = _riders.value.map { rider ->
                    if (rider.riderId == "RIDER-101") {
                        rider.copy(
                            workMode = mode,
                            shiftStatus = shift,
                            isOnline = rider101IsOnline
                        )
                    } else rider
                }
            }
        }
    }

    /**
     * Writes the same keys that restorePersistedSettingsIfAvailable reads. Only RIDER-101's work
     * mode, shift and online flag are saved; other riders' state and all money figures stay in
     * memory. runCatching swallows any exception. Callers include the shift, work-mode, wallet,
     * settlement and admin-config methods.
     */
    private fun persistSettingsSnapshot() {
        runCatching {
            val config = _automationConfig.value
            val rider101 = _riders.value.find { it.riderId == "RIDER-101" }
            prefs.edit().apply {
                putBoolean("auto_match_riders", config.autoMatchEligibleRiders)
                putBoolean("auto_assign_no_consent", config.autoAssignWithoutRiderConsent)
                putFloat("service_radius_km", config.serviceRadiusKm.toFloat())
                putInt("ft_max_daily_orders", config.workModeRules.fullTimeMaxDailyOrders)
                putInt("pt_max_daily_orders", config.workModeRules.partTimeMaxDailyOrders)
                if (rider101 != null) {
                    putString("rider_101_work_mode", rider101.workMode.name)
                    putString("rider_101_shift_status", rider101.shiftStatus.name)
                    putBoolean("rider_101_is_online", rider101.isOnline)
                }
                // apply() queues the disk write and returns at once, unlike the commit() used by
                // the test reset, so the caller does not wait for the file.
                apply()
            }
        }
    }

    /**
     * Builds an entry with a random id between 10000 and 99999 rather than a sequence, so the
     * position in the list, not the id, gives the order of events.
     */
    private fun recordAuditLog(actorRole: String, actorId: String, action: String, details: String) {
        val log = BackendAuditLogEntry(
            logId = "AUDIT-" + (10000..99999).random(),
            actorRole = actorRole,
            actorId = actorId,
            action = action,
            details = details
        )
        // Prepends and keeps 60 entries, so adding a 61st entry drops the oldest.
        _auditLogs.value = (listOf(log) + _auditLogs.value).take(60)
    }

    /**
     * Records a sync result. Without an error it sets CONNECTED, stamps the current time and
     * clears the retry count and last error. With an error it sets RECONNECTING, adds one retry
     * capped at maxRetries, and leaves lastSyncedAt unchanged. Unlike reportTemporaryNetworkLoss,
     * it never switches to DEGRADED_OFFLINE_QUEUE.
     */
    private fun markSyncTouch(error: String? = null) {
        val currentHealth = _connectionHealth.value
        _connectionHealth.value = if (error == null) {
            currentHealth.copy(
                status = SyncConnectionStatus.CONNECTED,
                lastSyncedAt = nowTimeFormatted(),
                retryAttempt = 0,
                lastError = null
            )
        } else {
            currentHealth.copy(
                status = SyncConnectionStatus.RECONNECTING,
                retryAttempt = min(currentHealth.retryAttempt + 1, currentHealth.maxRetries),
                lastError = error
            )
        }
    }

    // ------------------------------------------------------------------------
    // Production Hardening: Connection Reconnect Orchestrator
    // ------------------------------------------------------------------------
    fun reportTemporaryNetworkLoss(reason: String = "Temporary network interruption detected"): ConnectionHealthState {
        // Counts one more failed attempt, capped at maxRetries, and switches to the offline-queue
        // status once the cap is reached. With maxRetries of 3, a count of 1 becomes 2 and stays
        // RECONNECTING with "(Retry 2/3)". A count of 2 becomes 3 and turns
        // DEGRADED_OFFLINE_QUEUE, and further calls stay at 3/3.
        val current = _connectionHealth.value
        val nextRetry = min(current.retryAttempt + 1, current.maxRetries)
        val status = if (nextRetry >= current.maxRetries) {
            SyncConnectionStatus.DEGRADED_OFFLINE_QUEUE
        } else {
            SyncConnectionStatus.RECONNECTING
        }
        val updated = current.copy(
            status = status,
            retryAttempt = nextRetry,
            lastError = "$reason (Retry $nextRetry/${current.maxRetries})"
        )
        _connectionHealth.value = updated
        // lastError was set just above, so the fallback to reason is not taken here.
        recordAuditLog("SYSTEM", "NETWORK-MONITOR", "CONNECTION_DEGRADED", updated.lastError ?: reason)
        return updated
    }

    /**
     * Pricing is refreshed from the engine before the state turns CONNECTED, so observers of
     * connectionHealth find the refreshed pricing flow already in place. The retry counter and
     * error are cleared, and whether a remote backend is configured is read again from the API
     * client.
     */
    fun recoverConnectionAndSync(): ConnectionHealthState {
        // Fetch latest dynamic pricing mappings on reconnection
        _pricingConfig.value = ServerFareEngine.getPricingConfig()

        val recovered = _connectionHealth.value.copy(
            status = SyncConnectionStatus.CONNECTED,
            isRemoteServerConfigured = QuickDeliveryApiClient.isRemoteBackendConfigured(),
            lastSyncedAt = nowTimeFormatted(),
            retryAttempt = 0,
            lastError = null
        )
        _connectionHealth.value = recovered

        // Run automated pending-job retries
        if (_automationConfig.value.autoRetryUnassignedOrders) {
            // Runs only when the admin enabled auto-retry. It may assign orders or mark candidates
            // on searching orders, and it re-syncs the alarm. The returned state is the one set
            // above and is not changed by the retry.
            retryUnassignedOrdersAutomatically()
        }
        recordAuditLog("SYSTEM", "NETWORK-MONITOR", "CONNECTION_RECOVERED", "Authoritative sync restored at ${recovered.lastSyncedAt}")
        return recovered
    }

    // ------------------------------------------------------------------------
    // Production Hardening: Role-Based Authorization Module (RBAC)
    // ------------------------------------------------------------------------
    fun issueAdminPreviewSessionToken(): String {
        return CryptoSecurityEngine.issueSessionToken("admin@dispatch-app.example", "ADMIN")
    }

    /**
     * The subject may be a rider id or a mobile number; verifyRiderOrNullToken matches either form
     * against the target rider. The customer variant below issues the same kind of token with the
     * CUSTOMER role.
     */
    fun issueRiderSessionToken(riderIdOrMobile: String): String {
        return CryptoSecurityEngine.issueSessionToken(riderIdOrMobile, "RIDER")
    }

    fun issueCustomerSessionToken(customerIdOrMobile: String): String {
        return CryptoSecurityEngine.issueSessionToken(customerIdOrMobile, "CUSTOMER")
    }

    /**
     * Passes only tokens that verify with the ADMIN role. Any other token, including a well-formed
     * RIDER or CUSTOMER token, records a CRITICAL permission-violation event naming the detected
     * role, or INVALID_OR_UNAUTHENTICATED when no role can be read. It then returns a
     * SecurityException, and callers return that failure before touching state.
     */
    private fun requireAdminRole(adminToken: String, operationName: String): Result<Unit> {
        if (CryptoSecurityEngine.verifyRoleToken(adminToken, "ADMIN")) {
            return Result.success(Unit)
        }
        val detectedRole = CryptoSecurityEngine.extractTokenRole(adminToken) ?: "INVALID_OR_UNAUTHENTICATED"
        val violation = com.example.data.model.SecurityThreatEvent(
            eventId = "RBAC-" + (1000..9999).random(),
            threatType = com.example.data.model.SecurityThreatType.ROLE_PERMISSION_VIOLATION,
            severity = com.example.data.model.ThreatSeverity.CRITICAL,
            actorIdentifier = "Role=$detectedRole",
            detectedRule = "Unauthorized role '$detectedRole' attempted Admin operation '$operationName'",
            actionTaken = "REQUEST_REJECTED_BY_RBAC_GUARD"
        )
        com.example.security.AntiAbuseSecurityEngine.recordExternalThreatEvent(violation)
        return Result.failure(SecurityException("Access Denied: ADMIN role permission required for $operationName"))
    }

    /**
     * Accepts an ADMIN token for any rider, or a RIDER token whose subject identifies the target
     * rider. Any other token records a HIGH-severity event and fails with a SecurityException.
     */
    private fun verifyRiderOrNullToken(riderToken: String?, operationName: String, riderId: String): Result<Unit> {
        if (riderToken == null) return Result.success(Unit)
        // A RIDER token acts only for its own rider: its subject is the rider id or the rider's mobile.
        val subject = riderToken.substringBefore(':')
        // Both sides are reduced to their last ten digits, so formatting and a country prefix do
        // not matter. A stored mobile "9000000003" matches a subject "+91 90000 00003", whose
        // digits 919000000003 end in the same ten. If the rider is unknown or its mobile has no
        // digits, riderMobile is empty and only an exact rider-id subject matches.
        val riderMobile = _riders.value.find { it.riderId == riderId }?.mobile.orEmpty().filter { it.isDigit() }.takeLast(10)
        val ownsRider = subject == riderId || (riderMobile.isNotEmpty() && subject.filter { it.isDigit() }.takeLast(10) == riderMobile)
        // A rider token needs both a valid RIDER role and ownership of the rider; an ADMIN token
        // needs neither.
        if ((CryptoSecurityEngine.verifyRoleToken(riderToken, "RIDER") && ownsRider) || CryptoSecurityEngine.verifyRoleToken(riderToken, "ADMIN")) {
            return Result.success(Unit)
        }
        val detectedRole = CryptoSecurityEngine.extractTokenRole(riderToken) ?: "INVALID_OR_UNAUTHENTICATED"
        val violation = com.example.data.model.SecurityThreatEvent(
            eventId = "RBAC-" + (1000..9999).random(),
            threatType = com.example.data.model.SecurityThreatType.ROLE_PERMISSION_VIOLATION,
            severity = com.example.data.model.ThreatSeverity.HIGH,
            actorIdentifier = "Role=$detectedRole",
            detectedRule = "Unauthorized token '$detectedRole' attempted Rider operation '$operationName'",
            actionTaken = "REQUEST_REJECTED_BY_RIDER_GUARD"
        )
        com.example.security.AntiAbuseSecurityEngine.recordExternalThreatEvent(violation)
        return Result.failure(SecurityException("Access Denied: Valid RIDER session required for $operationName"))
    }

    /**
     * Turns a display amount into a Double. It cuts everything from the first '(' onward, then
     * removes the rupee sign, commas and surrounding spaces, so "₹1,234.50 (incl. fees)" becomes
     * 1234.5. Text that still does not parse gives 0.0 rather than an exception. Seals, paise
     * conversions and debt projections all go through this method.
     */
    private fun parseAmountDouble(formatted: String): Double {
        return formatted.substringBefore("(")
            .replace("₹", "")
            .replace(",", "")
            .trim()
            .toDoubleOrNull() ?: 0.0
    }

    /**
     * Time of day only, in 12-hour form with an AM/PM marker such as "03:07:09 PM", in the
     * device's default time zone; Locale.US fixes the marker text. A fresh SimpleDateFormat is
     * created on each call, so no formatter instance is shared between threads.
     */
    private fun nowTimeFormatted(): String {
        return SimpleDateFormat("hh:mm:ss a", Locale.US).format(Date())
    }

    /**
     * Validates if a Rider is eligible to accept or receive a new order.
     * Verifies: KYC Approval, Log-in/Log-off Online State, Work Mode Subscriptions, Daily/Concurrent limits,
     * Operational Working Hours, Commission Debt ceiling, Wallet minimums, and Service Radius.
     * Returns Result.success(Unit) if eligible, or Result.failure with clear explanation message.
     */
    @Synchronized
    fun checkRiderEligibilityForNewOrder(
        rider: RiderProfile,
        pickupLat: Double?,
        pickupLng: Double?,
        currentHour24: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
        projectedOrderCommissionInr: Double
    ): Result<Unit> {
        // 1. Approval / KYC Status
        if (rider.verificationStatus != RiderVerificationStatus.VERIFIED || rider.accountStatus != "ACTIVE") {
            // Requires both VERIFIED and an account status of exactly "ACTIVE", case-sensitive. A
            // rider set to VERIFIED by decideRiderKycAdmin with any other status text still fails
            // here. The checks run in this order and the first failure is returned, so a rider
            // failing several gets only the first message.
            return Result.failure(IllegalStateException("Rider ${rider.name} (${rider.riderId}) is not KYC-verified (${rider.verificationStatus.displayTitle})."))
        }
        
        // 2. Online Status / Log-in Validation
        if (!rider.isOnline || rider.shiftStatus != RiderShiftStatus.ON_ACTIVE_SHIFT) {
            // Being online is not enough; the shift must also be ON_ACTIVE_SHIFT. This runs before
            // the money checks, so an offline rider who is also in debt is told about being
            // offline.
            return Result.failure(IllegalStateException("Rider ${rider.name} is currently offline or not on an active shift (${rider.shiftStatus.displayTitle}). Return online to accept orders."))
        }

        // Limits are read once from the current config snapshot, so an admin update made after
        // this line does not affect this call.
        val autoCfg = _automationConfig.value

        // 3. Exception: Blocked for accepting ANY Order if Commission Debt exceeds configured Admin Credit limit
        val maxDebtPaise = Math.rint(autoCfg.maxRiderCommissionDebtInr * 100.0).toLong()
        // All three amounts become whole paise with Math.rint, and a negative projected commission
        // counts as zero. With a ₹100.00 limit, ₹90.00 of debt and a ₹12.40 commission, 9000 +
        // 1240 = 10240 exceeds 10000, so the second check fails. With debt of exactly ₹100.00 the
        // first check passes because it is strict, but any positive commission then fails the
        // second.
        val currentDebtPaise = Math.rint(rider.commissionDebtInr * 100.0).toLong()
        val additionalDebtPaise = Math.rint(projectedOrderCommissionInr * 100.0).toLong().coerceAtLeast(0L)

        // Debt already above the limit blocks every order, including gateway orders whose
        // projected commission is zero.
        if (currentDebtPaise > maxDebtPaise) {
            return Result.failure(IllegalStateException("Maximum negative commission balance (₹${String.format(Locale.US, "%.2f", maxDebtPaise / 100.0)}) exceeded: Rider ${rider.name} currently owes ₹${String.format(Locale.US, "%.2f", currentDebtPaise / 100.0)}. Please repay outstanding commission in Rider Wallet before accepting new orders."))
        }

        // Applies only the projected addition. Callers set it to the order's platform commission
        // for direct-to-rider payments and to zero otherwise.
        if (currentDebtPaise + additionalDebtPaise > maxDebtPaise) {
            return Result.failure(IllegalStateException("Assignment blocked by ₹${String.format(Locale.US, "%.2f", maxDebtPaise / 100.0)} commission debt limit: Current debt ₹${String.format(Locale.US, "%.2f", currentDebtPaise / 100.0)} + new order commission ₹${String.format(Locale.US, "%.2f", additionalDebtPaise / 100.0)} = ₹${String.format(Locale.US, "%.2f", (currentDebtPaise + additionalDebtPaise) / 100.0)} exceeds ₹${String.format(Locale.US, "%.2f", maxDebtPaise / 100.0)}."))
        }

        // 4. Minimum wallet balance requirement
        if (rider.walletBalanceInr < autoCfg.minRiderWalletBalanceInr) {
            // Compared in rupees as Doubles, not paise, and a balance equal to the minimum passes.
            // The message shows the minimum truncated to whole rupees.
            return Result.failure(IllegalStateException("Rider wallet balance (₹${String.format(Locale.US, "%.2f", rider.walletBalanceInr)}) is below minimum required ₹${autoCfg.minRiderWalletBalanceInr.toInt()}."))
        }

        // 5. Work Mode Policy Controls: Full-Time / Part-Time (Daily Max Orders, Concurrent Limits, Hours)
        val rules = autoCfg.workModeRules
        // Each when is exhaustive over the two work modes, so adding a mode to RiderWorkMode will
        // not compile until a branch is added in all four.
        val maxDaily = when (rider.workMode) {
            RiderWorkMode.FULL_TIME -> rules.fullTimeMaxDailyOrders
            RiderWorkMode.PART_TIME -> rules.partTimeMaxDailyOrders
        }
        val maxConcurrent = when (rider.workMode) {
            RiderWorkMode.FULL_TIME -> rules.fullTimeMaxConcurrentOrders
            RiderWorkMode.PART_TIME -> rules.partTimeMaxConcurrentOrders
        }
        val startHour = when (rider.workMode) {
            RiderWorkMode.FULL_TIME -> rules.fullTimeStartHour24
            RiderWorkMode.PART_TIME -> rules.partTimeStartHour24
        }
        val endHour = when (rider.workMode) {
            RiderWorkMode.FULL_TIME -> rules.fullTimeEndHour24
            RiderWorkMode.PART_TIME -> rules.partTimeEndHour24
        }

        // Operational Hour Bounds Validation (start and end hour inclusive)
        if (currentHour24 < startHour || currentHour24 > endHour) {
            // Only the hour is compared, and both ends are inclusive. A 9 to 21 window accepts
            // 21:45 because its hour is 21, and rejects hours 8 and 22. The window is not treated
            // as wrapping past midnight, so a start greater than the end rejects every hour.
            // Callers here use the device clock's hour through the default argument.
            return Result.failure(IllegalStateException("${rider.workMode.displayTitle} shift window is ${String.format(Locale.US, "%02d:00", startHour)}–${String.format(Locale.US, "%02d:00", endHour)} (current hour: $currentHour24:00)."))
        }

        // Reaching the limit blocks the rider: a part-time rider with a limit of 10 and 10
        // deliveries today fails. verifyDeliveryOtpByRider increases this count.
        if (rider.completedOrdersToday >= maxDaily) {
            return Result.failure(IllegalStateException("${rider.workMode.displayTitle} daily order limit reached (${rider.completedOrdersToday}/$maxDaily orders completed today)."))
        }

        // Counts the rider's orders in the four transit states. With a concurrent limit of 1, one
        // RIDER_ASSIGNED order already blocks a second.
        val activeAssignedCount = getActiveOrdersForRider(rider.riderId).size
        if (activeAssignedCount >= maxConcurrent) {
            return Result.failure(IllegalStateException("Rider ${rider.name} already has $activeAssignedCount active order(s) (limit: $maxConcurrent for ${rider.workMode.shortBadge})."))
        }

        // 6. Service Limit / Radius
        if (pickupLat != null && pickupLng != null) {
            // The radius check runs only when both pickup coordinates are given; every caller in
            // this class passes them. A distance equal to the radius passes.
            val distanceToPickupKm = ServerFareEngine.calculateDistanceKm(
                rider.currentLat, rider.currentLng,
                pickupLat, pickupLng
            )
            if (distanceToPickupKm > autoCfg.serviceRadiusKm) {
                return Result.failure(IllegalStateException("Rider is ${String.format(Locale.US, "%.1f", distanceToPickupKm)} km from pickup, exceeding configured ${autoCfg.serviceRadiusKm} km service radius."))
            }
        }

        return Result.success(Unit)
    }

    /**
     * Helper to directly set a rider's total accumulated commission debt.
     */
    fun setRiderCommissionDebt(riderId: String, commissionDebtInr: Double): Result<RiderProfile> {
        // Rounds the amount to whole paise and clamps negatives to zero, so -5.0 stores 0.0 and
        // 45.678 stores 45.68. The rider list is rewritten without an audit entry, sync touch or
        // persistence.
        val debtPaise = Math.rint(commissionDebtInr * 100.0).toLong().coerceAtLeast(0L)
        var updatedRider: RiderProfile? = null
        // map keeps the list order and captures the changed rider as a side effect. With no
        // matching id the new list equals the old one, so the StateFlow emits nothing, and the
        // method returns a failure.
        _riders.value = _riders.value.map { rider ->
            if (rider.riderId == riderId) {
                rider.copy(commissionDebtInr = debtPaise / 100.0).also { updatedRider = it }
            } else rider
        }
        return updatedRider?.let { Result.success(it) }
            ?: Result.failure(IllegalArgumentException("Rider $riderId not found"))
    }

    /**
     * Gets all orders assigned to a specific rider in active transit statuses (RIDER_ASSIGNED, ARRIVED_AT_PICKUP, PICKED_UP, IN_TRANSIT).
     */
    fun getActiveOrdersForRider(riderId: String): List<CustomerOrder> {
        // PICKED_UP is counted alongside the other three states. The result is used for the
        // concurrent limit, for work-mode switching and for ending a shift.
        return _orders.value.filter {
            it.assignedRiderId == riderId && it.orderStatus in listOf(
                OrderStatus.RIDER_ASSIGNED,
                OrderStatus.ARRIVED_AT_PICKUP,
                OrderStatus.PICKED_UP,
                OrderStatus.IN_TRANSIT
            )
        }
    }

    /**
     * Discovers the nearest online rider satisfying all eligibility checks, considering their active work mode,
     * daily assignment limits, shift hours, current order limits, commission ceilings, and location alignments.
     */
    fun findBestEligibleRiderForOrder(
        pickupLat: Double,
        pickupLng: Double,
        excludedRiderIds: List<String> = emptyList(),
        projectedOrderCommissionInr: Double = 0.0
    ): RiderProfile? {
        // Drops excluded ids and keeps riders that pass checkRiderEligibilityForNewOrder at the
        // current device hour. It then returns the rider nearest the pickup, or null when none
        // pass. minByOrNull keeps the first of equally near riders, so list order breaks ties.
        // Distance is computed once inside the eligibility check and again here for the ordering.
        return _riders.value
            .filter { !excludedRiderIds.contains(it.riderId) }
            .filter { checkRiderEligibilityForNewOrder(it, pickupLat, pickupLng, projectedOrderCommissionInr = projectedOrderCommissionInr).isSuccess }
            .minByOrNull { rider ->
                ServerFareEngine.calculateDistanceKm(
                    rider.currentLat, rider.currentLng,
                    pickupLat, pickupLng
                )
            }
    }

    /**
     * Builds the single sample order QD-7001 with fixed coordinates, package and OTPs and a server
     * quote, then replaces the whole order list with it. It runs from init and at the end of
     * resetOrdersAndStateForTesting, after riders and automation config are in their final state
     * for that run, because candidate matching reads them.
     */
    private fun seedInitialOrder() {
        // Calculate server-side pricing quote for a sample package
        val cfg = ServerFareEngine.getPricingConfig()
        // Stores the same config the quote is priced with, so the order's pricingConfigVersion
        // matches the pricing flow that observers see.
        _pricingConfig.value = cfg

        val quote = ServerFareEngine.calculateQuote(
            pickupLat = 12.9784,
            pickupLng = 77.6408,
            dropLat = 12.9352,
            dropLng = 77.6245,
            packageDetails = PackageDetails(PackageType.DOCUMENTS, "1.5", "Urgent Legal Contract"),
            vehicleType = VehicleType.BIKE
        )

        // Compute the fare seal for the sample order
        val orderId = "QD-7001"
        // The seal binds the order id, the distance and the three parsed amounts.
        // verifyDeliveryOtpByRider recomputes it from the stored order, so changing any of these
        // fields on the order later makes delivery fail.
        val seal = CryptoSecurityEngine.computeOrderFareSeal(
            orderId = orderId,
            distanceKm = quote.distance,
            totalCustomerPrice = parseAmountDouble(quote.totalAmount),
            platformCommission = parseAmountDouble(quote.platformCommission),
            riderEarnings = parseAmountDouble(quote.riderEarning)
        )

        // Match the best eligible nearest rider for the sample pickup spot
        val matchedCandidate = findBestEligibleRiderForOrder(12.9784, 77.6408)

        val sampleOrder = CustomerOrder(
            orderId = orderId,
            customerId = "CUST-1001",
            customerName = "Sample Sender",
            customerPhone = "9000000001",
            pickupAddress = AddressDetails(
                fullAddress = "Indiranagar 100ft Road, Bengaluru",
                landmark = "Metro Station Gate 2",
                contactName = "Sample Sender",
                contactPhone = "9000000001",
                lat = 12.9784,
                lng = 77.6408
            ),
            dropAddress = AddressDetails(
                fullAddress = "Koramangala 4th Block, Bengaluru",
                landmark = "Sony World Signal",
                contactName = "Sample Receiver",
                contactPhone = "9000000002",
                lat = 12.9352,
                lng = 77.6245
            ),
            packageDetails = PackageDetails(PackageType.DOCUMENTS, "1.5", "Urgent Legal Contract"),
            vehicleType = VehicleType.BIKE,
            orderStatus = OrderStatus.SEARCHING_RIDER,
            totalAmount = quote.totalAmount,
            platformCommission = quote.platformCommission,
            riderEarning = quote.riderEarning,
            distanceKm = quote.distance,
            pickupOtp = "4821",
            deliveryOtp = "9314",
            fareSeal = seal,
            pricingConfigVersion = cfg.configVersion,
            candidateRiderId = matchedCandidate?.riderId,
            candidateRiderName = matchedCandidate?.name,
            autoMatchedByBackend = matchedCandidate != null
        )
        // Replaces the list rather than prepending to it, so any orders already present are
        // dropped.
        _orders.value = listOf(sampleOrder)
        
        // In-app notification for the initial pending search (no system notification)
        val targetRiderId = matchedCandidate?.riderId ?: "ALL_ONLINE_RIDERS"
        // The system notification is off, so building the repository posts no Android
        // notification. When no candidate was found, the event targets the ALL_ONLINE_RIDERS
        // recipient id.
        pushNotification(
            targetApp = "RIDER",
            recipientId = targetRiderId,
            title = "🔔 New Order #QD-7001 Waiting!",
            message = "Indiranagar -> Koramangala • Rider Earning: ${quote.riderEarning}. Accept or Reject to stop alarm.",
            orderId = orderId,
            triggerSystemNotification = false
        )
    }

    /**
     * Adds an in-app event for the given app and recipient. When triggerSystemNotification is
     * true, it also posts an Android notification through OrderAlertSoundManager and passes
     * isRiderAlarm along. Callers pass a non-order id such as SHIFT-END where no order applies.
     */
    private fun pushNotification(
        targetApp: String,
        recipientId: String = "ALL",
        title: String,
        message: String,
        orderId: String,
        triggerSystemNotification: Boolean = true,
        isRiderAlarm: Boolean = false
    ) {
        val notif = AppNotificationEvent(
            id = "NOTIF-${(10000..99999).random()}",
            targetApp = targetApp,
            recipientId = recipientId,
            title = title,
            message = message,
            orderId = orderId
        )
        // Prepends, so index 0 is the newest event.
        val newList = listOf(notif) + _notifications.value
        _notifications.value = newList.take(40) // Keep only the 40 most recent
        
        // Post an Android system notification
        if (triggerSystemNotification) {
            OrderAlertSoundManager.postSystemNotification(appContext, title, message, isRiderAlarm)
        }
    }

    /**
     * Starts the loud alert when at least one order is SEARCHING_RIDER and at least one rider is
     * online on an active shift, and stops it otherwise. The rider check ignores KYC, debt and
     * limits. The alert is keyed to the first searching order in the list, which is the newest
     * because orders are prepended.
     */
    private fun syncAlarmStateWithOrders() {
        val onlineEligibleRiders = _riders.value.any { 
            it.isOnline && it.shiftStatus == RiderShiftStatus.ON_ACTIVE_SHIFT 
        }
        val activeSearching = _orders.value.firstOrNull { it.orderStatus == OrderStatus.SEARCHING_RIDER }
        
        if (activeSearching != null && onlineEligibleRiders) {
            com.example.security.OrderAlertSoundManager.startLoudOrderAlert(appContext, activeSearching.orderId)
        } else {
            com.example.security.OrderAlertSoundManager.stopOrderAlert()
        }
    }


    /**
     * Runs the gates in a fixed order: firewall, suspension, payment method, idempotency key,
     * identical searching order, anti-abuse, then server fare. It returns the first failure, and
     * no repository flow changes before all gates pass. It then sets the payment status, draws ids
     * and OTPs, seals the fare, matches a rider, stores the order, registers the key, logs, sets
     * the alarm and notifies rider and customer.
     */
    fun createCustomerOrder(
        customerId: String,
        customerName: String,
        customerPhone: String,
        pickupAddress: AddressDetails,
        dropAddress: AddressDetails,
        packageDetails: PackageDetails,
        vehicleType: VehicleType,
        clientIp: String = "10.0.2.15",
        userAgent: String = "FleetoraCustomerAndroid/1.0",
        clientSuppliedFareInr: Double? = null,
        idempotencyKey: String? = null,
        paymentMethod: CustomerPaymentMethod = CustomerPaymentMethod.CASH_ON_DELIVERY,
        selectedUpiApp: UpiAppOption? = null,
        verifiedGatewayOrderId: String? = null
    ): Result<CustomerOrder> {
        // === BACKEND SECURITY SHIELD: Layer-8 Application Firewall ===
        val firewallDecision = ApplicationFirewallEngine.inspectRequest(
            endpoint = "/api/v1/orders/create",
            payloadFields = listOf(customerName, customerPhone, pickupAddress.fullAddress, dropAddress.fullAddress, packageDetails.description),
            clientIp = clientIp,
            userAgent = userAgent
        )
        // The firewall sees the five free-text fields plus the client IP and user agent. A block
        // uses its own reason, or a default message when it has none.
        if (!firewallDecision.allowed) {
            return Result.failure(IllegalStateException(firewallDecision.reason ?: "Blocked by Layer-8 Application Firewall"))
        }

        // ==========================================
        // BACKEND SECURITY REVIEW (Pre-Anti-Abuse)
        // ==========================================
        val customerProfile = _customers.value.find { it.customerId == customerId || it.mobileNumber == customerPhone }
        // The profile is found by id or by mobile, so a suspended account is caught even when the
        // call uses another id. An unknown customer is not blocked here.
        if (customerProfile != null && customerProfile.isSuspended) {
            val reason = customerProfile.suspensionReason ?: "Contact Admin Support"
            return Result.failure(SecurityException("Account suspended: $reason."))
        }

        // ======================================
        // Payment method must be supported by the merchant configuration
        // ======================================
        val config = getGatewayMerchantConfig()
        // DIRECT_RIDER_UPI fails here whenever getGatewayMerchantConfig does not offer it, for
        // example when the admin has turned direct rider UPI off.
        if (!config.supportedMethods.contains(paymentMethod)) {
            return Result.failure(IllegalStateException("Payment method '${paymentMethod.displayTitle}' is not supported by the current merchant configuration."))
        }

        // ==========================================
        // SECURITY IDEMPOTENCY / DUPLICATE ORDER PREVENTION
        // ==========================================
        val cleanKey = idempotencyKey?.trim().orEmpty()
        // A null, empty or all-space key skips the check. The key is registered only after every
        // check passes, so a request that failed any gate can be retried with the same key.
        if (cleanKey.isNotEmpty()) {
            val existingOrderId = idempotencyKeyRegistry[cleanKey]
            if (existingOrderId != null) {
                return Result.failure(IllegalStateException("Duplicate request prevented by idempotency key '$cleanKey' (Order #$existingOrderId already created)."))
            }
        }

        // Duplicate Order Prevention: Same Customer + Pickup + Drop + Package + Vehicle
        val activeDuplicate = _orders.value.find {
            it.customerPhone == customerPhone &&
                    it.orderStatus == OrderStatus.SEARCHING_RIDER &&
                    it.pickupAddress.fullAddress.trim().equals(pickupAddress.fullAddress.trim(), ignoreCase = true) &&
                    it.dropAddress.fullAddress.trim().equals(dropAddress.fullAddress.trim(), ignoreCase = true) &&
                    it.packageDetails.description.trim().equals(packageDetails.description.trim(), ignoreCase = true) &&
                    it.vehicleType == vehicleType &&
                    Math.abs(it.pickupAddress.lat - pickupAddress.lat) < 0.0001 &&
                    Math.abs(it.dropAddress.lat - dropAddress.lat) < 0.0001
        }

        // Counts as a duplicate only while the earlier order is still SEARCHING_RIDER. It must
        // also have the same phone and vehicle, the same trimmed case-insensitive addresses and
        // description, and pickup and drop latitudes each within 0.0001 degrees; longitudes are
        // not compared. Once that order is assigned or cancelled, the same request goes through.
        if (activeDuplicate != null) {
            return Result.failure(IllegalStateException("Duplicate order prevented: Identical active order #${activeDuplicate.orderId} is already searching for a rider."))
        }

        // ==========================================
        // BACKEND ANTI-ABUSE & LOCATION ANOMALY GUARD
        // ==========================================
        val activeOrdersCount = _orders.value.count { 
            it.customerPhone == customerPhone && 
            it.orderStatus != OrderStatus.DELIVERED && 
            it.orderStatus != OrderStatus.CANCELLED 
        }

        // The actor key is the customer id, or the phone when the id is blank. activeOrdersCount
        // counts this phone's orders that are neither DELIVERED nor CANCELLED, so searching and
        // in-transit orders both count toward the engine's limits.
        val abuseDecision = com.example.security.AntiAbuseSecurityEngine.evaluateOrderCreation(
            actorKey = if (customerId.isNotBlank()) customerId else customerPhone,
            customerMobile = customerPhone,
            pickupLat = pickupAddress.lat,
            pickupLng = pickupAddress.lng,
            dropLat = dropAddress.lat,
            dropLng = dropAddress.lng,
            packageDesc = packageDetails.description,
            activeOrdersCount = activeOrdersCount,
            clientIp = clientIp
        )

        if (!abuseDecision.isAllowed) {
            return Result.failure(IllegalStateException(abuseDecision.errorMessage ?: "Blocked by Anti-Abuse Security Engine"))
        }

        // =========================================================================================
        // Recompute the authoritative fare on the server; a mismatching client-supplied fare
        // is rejected as tampering.
        // =========================================================================================
        val validatedQuoteResult = ServerFareEngine.validateAndComputeAuthoritativeFare(
            pickupLat = pickupAddress.lat,
            pickupLng = pickupAddress.lng,
            dropLat = dropAddress.lat,
            dropLng = dropAddress.lng,
            packageDetails = packageDetails,
            vehicleType = vehicleType,
            clientSuppliedTotalInr = clientSuppliedFareInr
        )

        // On any failure from the fare engine, including a client fare that disagrees with the
        // server's, a CRITICAL fare-tamper event is recorded. The engine's own exception is then
        // returned unchanged.
        val validatedQuote = validatedQuoteResult.getOrElse { tamperEx ->
            // Log a critical tampering threat record on the security board
            val tamperThreat = com.example.data.model.SecurityThreatEvent(
                eventId = "FARE-${(1000..9999).random()}",
                threatType = com.example.data.model.SecurityThreatType.UNAUTHORIZED_FARE_TAMPER,
                severity = com.example.data.model.ThreatSeverity.CRITICAL,
                actorIdentifier = "$customerId (+91-$customerPhone)",
                actorIpOrDevice = clientIp,
                detectedRule = tamperEx.message ?: "Client supplied spoofed fare",
                actionTaken = "SPOOFED_FARE_REJECTED"
            )
            com.example.security.AntiAbuseSecurityEngine.recordExternalThreatEvent(tamperThreat)
            
            return Result.failure(tamperEx)
        }

        // =======================================================
        // 🔥 SECURE PAYMENT GATEWAY CALLBACK VERIFICATION RULE
        // =======================================================
        val amountDouble = parseAmountDouble(validatedQuote.totalAmount)
        // Whole paise of the server total, used only to match against the gateway order's amount;
        // "₹187.50" becomes 18750.
        val amountPaise = Math.rint(amountDouble * 100).toLong()

        // These defaults cover any method that matches none of the three branches below: it stays
        // UNPAID_CASH_DUE and unsecured.
        var verifiedStatus = PaymentVerificationStatus.UNPAID_CASH_DUE
        var verifiedGatewayOid: String? = null
        var verifiedGatewayPid: String? = null
        var isFundsSecured = false

        // Cash and direct UPI are collected by the rider, so they start unpaid or pending with no
        // company funds. A company gateway method becomes VERIFIED_PAID_TO_COMPANY only when the
        // gateway order named by the client exists, has SUCCESS status and a verified signature,
        // and carries exactly the server amount in paise.
        if (paymentMethod == CustomerPaymentMethod.CASH_ON_DELIVERY) {
            verifiedStatus = PaymentVerificationStatus.UNPAID_CASH_DUE
            isFundsSecured = false
        } else if (paymentMethod == CustomerPaymentMethod.DIRECT_RIDER_UPI) {
            verifiedStatus = PaymentVerificationStatus.DIRECT_TO_RIDER_PENDING
            isFundsSecured = false
        } else if (paymentMethod.isCompanyCollectedGateway) {
            // SECURITY RULE: Do NOT trust client-selected payment status alone for company-collected orders!
            val matchedVerifiedOrder = verifiedGatewayOrderId?.let { reqOid ->
                _gatewayOrders.value.find { it.gatewayOrderId == reqOid }
            }

            // Enforce: Payment marked PAID ONLY AFTER backend callback verification
            if (matchedVerifiedOrder != null &&
                matchedVerifiedOrder.status == GatewayCallbackStatus.SUCCESS &&
                matchedVerifiedOrder.signatureVerified == true &&
                matchedVerifiedOrder.amountPaise == amountPaise
            ) {
                // All four conditions must hold. A SUCCESS gateway order of 18700 paise against a
                // server total of 18750 falls through to pending verification.
                verifiedStatus = PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY
                verifiedGatewayOid = matchedVerifiedOrder.gatewayOrderId
                verifiedGatewayPid = matchedVerifiedOrder.gatewayPaymentId
                isFundsSecured = true
            } else {
                // Treat as PENDING-GATEWAY-VERIFICATION while the gateway payment is not verified
                verifiedStatus = PaymentVerificationStatus.PENDING_GATEWAY_VERIFICATION
                // Keeps the client-given gateway order id even when no gateway order matched. A
                // later CUSTOMER_ORDER callback can then still find this order through its
                // gatewayOrderId and mark it paid.
                verifiedGatewayOid = matchedVerifiedOrder?.gatewayOrderId ?: verifiedGatewayOrderId
                verifiedGatewayPid = null
                isFundsSecured = false
            }
        }

        // The order id is a random four-digit suffix. The OTPs come from CryptoSecurityEngine,
        // unlike the fixed OTPs of the seeded order.
        val id = "QD-${(1000..9999).random()}"
        val pickupOtp = com.example.security.CryptoSecurityEngine.generateSecureOtp(4)
        val deliveryOtp = com.example.security.CryptoSecurityEngine.generateSecureOtp(4)
        // The pricing version is read from the engine at creation time and stored on the order.
        val configVersion = com.example.data.pricing.ServerFareEngine.getPricingConfig().configVersion

        // Sealed from the validated quote's strings, the same strings stored on the order below,
        // so the recomputation at delivery sees identical inputs.
        val orderFareSeal = com.example.security.CryptoSecurityEngine.computeOrderFareSeal(
            orderId = id,
            distanceKm = validatedQuote.distance,
            totalCustomerPrice = parseAmountDouble(validatedQuote.totalAmount),
            platformCommission = parseAmountDouble(validatedQuote.platformCommission),
            riderEarnings = parseAmountDouble(validatedQuote.riderEarning)
        )

        // Auto-assignment & Auto-matching Engine (Admin Controlled)
        val config2 = _automationConfig.value
        // Only direct-to-rider payments add commission to the rider's debt at delivery, so only
        // they count toward the debt ceiling here; company-collected orders project zero.
        val projectedDebtAdd = if (paymentMethod.isDirectToRider) parseAmountDouble(validatedQuote.platformCommission) else 0.0
        // With auto-match off, no candidate is searched for, so the order gets no candidate note
        // and the notification goes to all online riders.
        val bestEligibleRider = if (config2.autoMatchEligibleRiders) {
            findBestEligibleRiderForOrder(pickupAddress.lat, pickupAddress.lng, projectedOrderCommissionInr = projectedDebtAdd)
        } else null

        // Company-collected gateway orders are auto-assigned only once the payment is verified
        val isCompanyPendingVerify = paymentMethod.isCompanyCollectedGateway && !isFundsSecured

        // Auto-assignment needs both admin flags, a candidate, and a payment that is not an
        // unverified company-gateway payment. A gateway order still pending verification therefore
        // stays SEARCHING_RIDER with only a candidate. acceptOrderByRider also refuses it until
        // the callback verifies the payment.
        val shouldAutoAssign = config2.autoMatchEligibleRiders &&
                config2.autoAssignWithoutRiderConsent &&
                bestEligibleRider != null &&
                !isCompanyPendingVerify

        val order = CustomerOrder(
            orderId = id,
            customerId = customerId,
            customerName = customerName.trim(),
            customerPhone = customerPhone,
            pickupAddress = pickupAddress,
            dropAddress = dropAddress,
            packageDetails = packageDetails,
            vehicleType = vehicleType,
            orderStatus = if (shouldAutoAssign) OrderStatus.RIDER_ASSIGNED else OrderStatus.SEARCHING_RIDER,
            totalAmount = validatedQuote.totalAmount,
            platformCommission = validatedQuote.platformCommission,
            riderEarning = validatedQuote.riderEarning,
            distanceKm = validatedQuote.distance,
            pickupOtp = pickupOtp,
            deliveryOtp = deliveryOtp,
            assignedRiderId = if (shouldAutoAssign) bestEligibleRider?.riderId else null,
            assignedRiderName = if (shouldAutoAssign) bestEligibleRider?.name else null,
            assignedRiderPhone = if (shouldAutoAssign) bestEligibleRider?.mobile else null,
            assignedRiderVehicle = if (shouldAutoAssign) "${bestEligibleRider?.vehicleType?.title} (${bestEligibleRider?.vehicleNumber})" else null,
            latestRiderQuickNote = when {
                // The note says whether the order was assigned outright or only offered to a
                // candidate who still has to consent.
                shouldAutoAssign && bestEligibleRider != null -> "Auto-assigned by Backend Rule to ${bestEligibleRider.name} (${bestEligibleRider.workMode.shortBadge})."
                bestEligibleRider != null -> "Auto-matched candidate partner: ${bestEligibleRider.name} (${bestEligibleRider.workMode.shortBadge}) — awaiting Rider consent."
                else -> null
            },
            fareSeal = orderFareSeal,
            pricingConfigVersion = configVersion,
            // Autonomous Assignment Engine tracking properties
            candidateRiderId = bestEligibleRider?.riderId,
            candidateRiderName = bestEligibleRider?.name,
            autoMatchedByBackend = bestEligibleRider != null,
            idempotencyKey = cleanKey,
            paymentMethod = paymentMethod,
            paymentStatus = verifiedStatus,
            selectedUpiApp = selectedUpiApp,
            gatewayOrderId = verifiedGatewayOid,
            gatewayPaymentId = verifiedGatewayPid,
            isPaidToCompany = isFundsSecured
        )

        // Register the idempotency key for this order
        if (cleanKey.isNotEmpty()) {
            // Registered only here, after all gates passed, so the key always points at a stored
            // order.
            idempotencyKeyRegistry[cleanKey] = id
        }

        // Prepended, so the new order is first in the list and becomes the alert target if it is
        // still searching.
        _orders.value = listOf(order) + _orders.value
        markSyncTouch()

        // Audit Log Order Creation
        val orderDetail = "Order #${id} (${vehicleType.title}, ${validatedQuote.totalAmount}, ${paymentMethod.shortBadge}, Status=${verifiedStatus.name}) • Candidate=${bestEligibleRider?.riderId ?: "NONE"}"
        recordAuditLog(actorRole = "CUSTOMER", actorId = customerId, action = "ORDER_CREATED", details = orderDetail)

        // Start alarming loudspeaker instantly if this is a manual searching selection!
        if (!shouldAutoAssign) {
            // A searching order starts the alert for itself directly, even if no rider is online.
            // An auto-assigned order instead re-syncs, which keeps or stops the alert depending on
            // other searching orders.
            com.example.security.OrderAlertSoundManager.startLoudOrderAlert(appContext, order.orderId)
        } else {
            syncAlarmStateWithOrders()
        }

        // Alert Eligible Rider
        val riderTargetId = bestEligibleRider?.riderId ?: "ALL_ONLINE_RIDERS"
        // Goes to the candidate rider, or to ALL_ONLINE_RIDERS when there is none. The system
        // notification is flagged as a rider alarm only when the order is still searching.
        pushNotification(
            targetApp = "RIDER",
            recipientId = riderTargetId,
            title = "🚨 NEW ORDER #${order.orderId} (${order.vehicleType.title})!",
            message = "Pickup: ${order.pickupAddress.fullAddress} -> Drop: ${order.dropAddress.fullAddress} • Earning: ${order.riderEarning} (${paymentMethod.shortBadge})",
            orderId = order.orderId,
            triggerSystemNotification = true,
            isRiderAlarm = !shouldAutoAssign
        )

        // Alert Customer
        pushNotification(
            targetApp = "CUSTOMER",
            recipientId = customerId,
            title = "✅ Order #${order.orderId} Confirmed!",
            message = if (bestEligibleRider != null) {
                "Matched nearby Partner ${bestEligibleRider.name}. Payment: ${verifiedStatus.displayTitle}. Pickup OTP: $pickupOtp • Drop OTP: $deliveryOtp"
            } else {
                "Searching nearby Fleetora Partner. Payment: ${verifiedStatus.displayTitle}. Pickup OTP: $pickupOtp • Drop OTP: $deliveryOtp"
            },
            orderId = order.orderId,
            triggerSystemNotification = true,
            isRiderAlarm = false
        )

        // The customer notification sent just before carries both OTPs, which the customer shares
        // with the rider at pickup and at drop.
        return Result.success(order)
    }

    /**
     * Updates a rider's work mode, enforcing the Admin work mode rules.
     */
    fun updateRiderWorkMode(riderId: String, newMode: RiderWorkMode, riderToken: String? = null): Result<RiderProfile> {
        // The token is checked before the rider lookup, so a foreign token used with an unknown
        // rider id reports an access failure rather than "not found".
        verifyRiderOrNullToken(riderToken, "updateRiderWorkMode", riderId).onFailure { return Result.failure(it) }
        val rider = _riders.value.find { it.riderId == riderId } ?: return Result.failure(IllegalArgumentException("Rider $riderId not found"))
        val rules = _automationConfig.value.workModeRules

        // Whether an online rider may switch modes is an admin rule. Both this rule and the
        // active-order rule are read from the current config.
        if (!rules.allowModeChangeWhileOnline && rider.isOnline) {
            return Result.failure(IllegalStateException("Work mode can only be changed while offline under current Admin policy."))
        }

        val activeOrders = getActiveOrdersForRider(riderId)
        if (rules.requireNoActiveOrderToSwitchMode && activeOrders.isNotEmpty()) {
            return Result.failure(IllegalStateException("Cannot switch work mode while Order #${activeOrders.first().orderId} is active. Complete your current delivery first."))
        }

        val updated = rider.copy(workMode = newMode)
        // Only the work mode changes; the shift and online state stay as they were.
        _riders.value = _riders.value.map { if (it.riderId == riderId) updated else it }

        // Persisted only when this is RIDER-101; other riders' modes return to their defaults on
        // restart.
        persistSettingsSnapshot()
        markSyncTouch()
        recordAuditLog("RIDER", riderId, "WORK_MODE_UPDATED", "${rider.name} switched work mode from ${rider.workMode.shortBadge} to ${newMode.shortBadge}")
        return Result.success(updated)
    }

    /**
     * Ends the rider's shift and marks the rider Offline (Go to Home).
     */
    fun goToHomeEndShift(riderId: String, riderToken: String? = null): Result<RiderProfile> {
        // Refuses while any of this rider's orders is in a transit state. Otherwise it marks the
        // rider offline with shift ENDED_AT_HOME and the end time, persists, re-syncs the alarm
        // and notifies the rider in-app only.
        verifyRiderOrNullToken(riderToken, "goToHomeEndShift", riderId).onFailure { return Result.failure(it) }
        val rider = _riders.value.find { it.riderId == riderId } ?: return Result.failure(IllegalArgumentException("Rider $riderId not found"))

        // Blocks End Shift if any order is actively assigned or in-progress
        val activeOrders = getActiveOrdersForRider(riderId)
        if (activeOrders.isNotEmpty()) {
            val activeOrder = activeOrders.first()
            return Result.failure(IllegalStateException("Cannot Go to Home / End Shift while Order #${activeOrder.orderId} is active (${activeOrder.orderStatus.displayTitle}). Please complete the delivery or use authorized Order Transfer/Cancel before ending your shift."))
        }

        // Mark the rider offline with the shift ended at home
        val endedAt = nowTimeFormatted()
        val updated = rider.copy(
            isOnline = false,
            shiftStatus = RiderShiftStatus.ENDED_AT_HOME,
            lastShiftEndedAt = endedAt
        )
        // After this change the rider fails the online and shift check in
        // checkRiderEligibilityForNewOrder, so no new order is matched to them.
        _riders.value = _riders.value.map { if (it.riderId == riderId) updated else it }

        // Persists first, then re-syncs the alarm. If this was the last rider online on an active
        // shift, a searching order no longer keeps the alert ringing.
        persistSettingsSnapshot()

        // Re-sync alarm state with the current orders
        syncAlarmStateWithOrders()
        markSyncTouch()
        // The notification below uses SHIFT-END as its order id and passes false for the system
        // notification, so it is in-app only.
        recordAuditLog("RIDER", riderId, "SHIFT_ENDED_GO_HOME", "${rider.name} ended ${rider.workMode.shortBadge} shift at $endedAt and went offline.")

        // Notify the rider
        pushNotification(
            "RIDER",
            riderId,
            "🏠 Shift Ended — Safe Journey Home!",
            "You are now Offline (${rider.workMode.shortBadge}). New order assignments are paused until you start your next shift.",
            "SHIFT-END",
            false
        )
        return Result.success(updated)
    }

    /**
     * Starts or resumes a rider shift, optionally under a newly selected work mode. Requires Admin-approved KYC.
     */
    fun startOrResumeRiderShift(riderId: String, selectedWorkMode: RiderWorkMode? = null, riderToken: String? = null): Result<RiderProfile> {
        // Requires VERIFIED only; the account status is not checked here. A verified rider whose
        // status is not ACTIVE can therefore go online but still fails eligibility for orders.
        verifyRiderOrNullToken(riderToken, "startOrResumeRiderShift", riderId).onFailure { return Result.failure(it) }
        val rider = _riders.value.find { it.riderId == riderId } ?: return Result.failure(IllegalArgumentException("Rider $riderId not found"))

        if (rider.verificationStatus != RiderVerificationStatus.VERIFIED) {
            return Result.failure(IllegalStateException("KYC verification (${rider.verificationStatus.displayTitle}) must be approved by Admin before starting a shift."))
        }

        // A null selectedWorkMode keeps the current mode.
        val updated = rider.copy(
            isOnline = true,
            workMode = selectedWorkMode ?: rider.workMode,
            shiftStatus = RiderShiftStatus.ON_ACTIVE_SHIFT
        )
        _riders.value = _riders.value.map { if (it.riderId == riderId) updated else it }

        persistSettingsSnapshot()

        // Putting a rider online can start the alert if an order is already searching.
        syncAlarmStateWithOrders()
        markSyncTouch()
        recordAuditLog("RIDER", riderId, "SHIFT_STARTED", "${updated.name} started ${updated.workMode.shortBadge} shift and is now Online.")
        return Result.success(updated)
    }

    /**
     * Releases an order assigned to the rider back to the dispatch pool before pickup, and picks the next candidate rider.
     */
    fun releaseAssignedOrderBeforePickup(orderId: String, riderId: String, reason: String): Result<CustomerOrder> {
        // Lets the assigned rider hand an order back before pickup. Ownership is the
        // assignedRiderId match, and the status must be RIDER_ASSIGNED or ARRIVED_AT_PICKUP. The
        // order returns to SEARCHING_RIDER with a fresh candidate that excludes every rider who
        // rejected or released it.
        val current = _orders.value.find { it.orderId == orderId } ?: return Result.failure(IllegalArgumentException("Order not found"))

        if (current.assignedRiderId != riderId) {
            return Result.failure(SecurityException("Ownership violation: Order #$orderId is not assigned to $riderId."))
        }

        // Only assigned or arrived-at-pickup orders may be released without Admin
        if (current.orderStatus != OrderStatus.RIDER_ASSIGNED && current.orderStatus != OrderStatus.ARRIVED_AT_PICKUP) {
            // After pickup the order can no longer be released this way.
            return Result.failure(IllegalStateException("Order #$orderId is already ${current.orderStatus.displayTitle} and cannot be released without Admin intervention."))
        }

        // Find the next eligible rider, excluding riders who rejected or released the order
        val nextCandidate = findBestEligibleRiderForOrder(
            pickupLat = current.pickupAddress.lat,
            pickupLng = current.pickupAddress.lng,
            excludedRiderIds = current.rejectedByRiderIds + riderId
        )

        // The releasing rider joins rejectedByRiderIds without duplicates, so
        // retryUnassignedOrdersAutomatically and this search skip them. The new candidate is
        // recorded but not assigned.
        val updated = current.copy(
            orderStatus = OrderStatus.SEARCHING_RIDER,
            assignedRiderId = null,
            assignedRiderName = null,
            assignedRiderPhone = null,
            assignedRiderVehicle = null,
            latestRiderQuickNote = "Authorized transfer by Rider ($reason). Re-matching nearby partner.",
            rejectedByRiderIds = (current.rejectedByRiderIds + riderId).distinct(),
            candidateRiderId = nextCandidate?.riderId,
            candidateRiderName = nextCandidate?.name
        )
        _orders.value = _orders.value.map { if (it.orderId == orderId) updated else it }

        // The order is searching again, so the alert may restart if a rider is online.
        syncAlarmStateWithOrders()
        markSyncTouch()
        recordAuditLog("RIDER", riderId, "AUTHORIZED_ORDER_TRANSFER", "Order #$orderId returned to dispatch pool: $reason")
        return Result.success(updated)
    }

    /**
     * Accepts an order that is searching for a rider, after payment and rider eligibility checks.
     */
    @Synchronized
    fun acceptOrderByRider(orderId: String, rider: RiderProfile): Result<CustomerOrder> {
        // @Synchronized makes concurrent accepts of the same order run one at a time. The first
        // call moves the order to RIDER_ASSIGNED, and the second then fails the status check
        // below. The checks run in order: status, then payment verification for company-gateway
        // orders, then full eligibility of the stored rider profile.
        val current = _orders.value.find { it.orderId == orderId } ?: return Result.failure(IllegalArgumentException("Order not found"))

        if (current.orderStatus != OrderStatus.SEARCHING_RIDER) {
            return Result.failure(IllegalStateException("Order #$orderId cannot be accepted because its status is ${current.orderStatus.displayTitle}."))
        }

        // Gateway orders must be verified as paid to the company before a rider can accept them
        if (current.paymentMethod.isCompanyCollectedGateway && current.paymentStatus != PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY) {
            // Company-collected orders wait for a verified gateway callback; cash and direct UPI
            // orders skip this check.
            return Result.failure(IllegalStateException("Order #$orderId online payment is not yet verified by the backend gateway (${current.paymentStatus.displayTitle})."))
        }

        // Prefer the stored rider profile, including its commission debt.
        val activeRider = _riders.value.find { it.riderId == rider.riderId } ?: rider
        // The stored profile is preferred so that current debt, wallet and shift are used; the
        // passed object is only the fallback for an unknown id. Direct-to-rider orders add their
        // commission to the debt check, and other orders add zero.
        val projectedOrderCommInr = if (current.paymentMethod.isDirectToRider) parseAmountDouble(current.platformCommission) else 0.0
        val eligibility = checkRiderEligibilityForNewOrder(
            activeRider,
            current.pickupAddress.lat,
            current.pickupAddress.lng,
            projectedOrderCommissionInr = projectedOrderCommInr
        )
        eligibility.onFailure { return Result.failure(it) }

        // Candidate fields are left as they were; only the assignment fields and the note change.
        val updated = current.copy(
            orderStatus = OrderStatus.RIDER_ASSIGNED,
            assignedRiderId = activeRider.riderId,
            assignedRiderName = activeRider.name,
            assignedRiderPhone = activeRider.mobile,
            assignedRiderVehicle = "${activeRider.vehicleType.title} (${activeRider.vehicleNumber})",
            latestRiderQuickNote = "Order accepted (${activeRider.workMode.shortBadge})! I am on my way to the pickup location."
        )
        _orders.value = _orders.value.map { if (it.orderId == orderId) updated else it }

        markSyncTouch()
        recordAuditLog("RIDER", activeRider.riderId, "ORDER_ACCEPTED", "${activeRider.name} (${activeRider.workMode.shortBadge}) accepted Order #$orderId (${current.paymentMethod.shortBadge})")

        // Re-synced after the order leaves SEARCHING_RIDER, which stops the alert unless another
        // order is still searching.
        syncAlarmStateWithOrders()
        // The customer is given the pickup OTP to share. Both notifications also post Android
        // notifications.
        pushNotification(
            "CUSTOMER",
            current.customerId,
            "🛵 Rider Assigned for Order #$orderId!",
            "${activeRider.name} (${activeRider.vehicleNumber}) has accepted your order. Share Pickup OTP ${updated.pickupOtp} at pickup.",
            orderId,
            true
        )
        pushNotification(
            "RIDER",
            activeRider.riderId,
            "✅ Order #$orderId Accepted",
            "Alarm stopped. Proceed to ${updated.pickupAddress.fullAddress} and verify Pickup OTP.",
            orderId,
            true
        )
        return Result.success(updated)
    }

    /**
     * Allowed while the order is searching, by any rider, or before pickup by its assigned rider.
     * Unlike releaseAssignedOrderBeforePickup, the whole order becomes CANCELLED instead of
     * returning to the pool, and the customer is asked to re-book.
     */
    fun rejectOrderByRider(orderId: String, rider: RiderProfile, reason: String): Result<CustomerOrder> {
        val currentOrder = _orders.value.find { o -> o.orderId == orderId } ?: return Result.failure(IllegalArgumentException("Order not found"))
        val ownsPrePickup = currentOrder.assignedRiderId == rider.riderId &&
                (currentOrder.orderStatus == OrderStatus.RIDER_ASSIGNED || currentOrder.orderStatus == OrderStatus.ARRIVED_AT_PICKUP)
        if (currentOrder.orderStatus != OrderStatus.SEARCHING_RIDER && !ownsPrePickup) {
            return Result.failure(IllegalStateException("Order #$orderId cannot be rejected because its status is ${currentOrder.orderStatus.displayTitle}."))
        }
        // Assignment fields are kept, and the rider id is appended to rejectedByRiderIds without
        // removing duplicates.
        val updated = currentOrder.copy(
            orderStatus = OrderStatus.CANCELLED,
            latestRiderQuickNote = "Order rejected by ${rider.name}: $reason",
            rejectedByRiderIds = currentOrder.rejectedByRiderIds + rider.riderId
        )
        _orders.value = _orders.value.map { o -> if (o.orderId == orderId) updated else o }
        markSyncTouch()
        syncAlarmStateWithOrders()
        // The customer gets a system notification; the rider's notification is in-app only, since
        // the alarm was already re-synced above.
        pushNotification("CUSTOMER", currentOrder.customerId, "⚠️ Order #$orderId Update", "Rider ${rider.name} could not take this slot ($reason). You can re-book instantly.", orderId, triggerSystemNotification = true)
        pushNotification("RIDER", rider.riderId, "🔕 Order #$orderId Rejected — Alarm Stopped", "Loud ringtone and vibration stopped for Order #$orderId.", orderId, triggerSystemNotification = false)
        return Result.success(updated)
    }

    /**
     * Trims the text and rejects blank input. It appends a chat message with a random id to the
     * order, copies the text into the latest note, and notifies the customer with a system
     * notification.
     */
    fun sendRiderQuickMessage(orderId: String, rider: RiderProfile, messageText: String): Result<CustomerOrder> {
        val cleanText = messageText.trim()
        if (cleanText.isBlank()) return Result.failure(IllegalArgumentException("Message cannot be empty"))
        val currentOrder = _orders.value.find { o -> o.orderId == orderId } ?: return Result.failure(IllegalArgumentException("Order not found"))
        val newMessage = RiderChatMessage(messageId = "MSG-${(1000..9999).random()}", orderId = orderId, riderId = rider.riderId, riderName = rider.name, messageText = cleanText)
        val updated = currentOrder.copy(riderMessages = currentOrder.riderMessages + newMessage, latestRiderQuickNote = cleanText)
        _orders.value = _orders.value.map { o -> if (o.orderId == orderId) updated else o }
        markSyncTouch()
        pushNotification("CUSTOMER", currentOrder.customerId, "💬 Rider ${rider.name} (Order #$orderId)", cleanText, orderId, triggerSystemNotification = true)
        return Result.success(updated)
    }

    /**
     * Allows only RIDER_ASSIGNED and ARRIVED_AT_PICKUP and checks ownership when both the acting
     * and assigned rider are known. It compares the trimmed entry with the stored pickup OTP and
     * moves the order straight to IN_TRANSIT.
     */
    fun verifyPickupOtpByRider(orderId: String, enteredOtp: String, actingRiderId: String? = null): Result<CustomerOrder> {
        val currentOrder = _orders.value.find { o -> o.orderId == orderId } ?: return Result.failure(IllegalArgumentException("Order not found"))

        // ── STRICT FINITE STATE MACHINE: OTP transitions to IN_TRANSIT ──
        val allowedPickupOtpStates = listOf(
            OrderStatus.RIDER_ASSIGNED,
            OrderStatus.ARRIVED_AT_PICKUP
        )
        if (currentOrder.orderStatus !in allowedPickupOtpStates) {
            return Result.failure(IllegalStateException("Illegal status transition: Cannot verify Pickup OTP when order is in ${currentOrder.orderStatus.displayTitle} state."))
        }

        // SECURITY: Enforce ownership check when both the acting rider and the assigned rider are known
        if (actingRiderId != null && currentOrder.assignedRiderId != null && actingRiderId != currentOrder.assignedRiderId) {
            // Status and ownership are checked before the OTP, so a wrong rider is reported and
            // recorded even when the OTP entered is right.
            val event = SecurityThreatEvent(
                eventId = "OWN-${(1000..9999).random()}",
                threatType = SecurityThreatType.ROLE_PERMISSION_VIOLATION,
                severity = ThreatSeverity.HIGH,
                actorIdentifier = "Rider=$actingRiderId",
                detectedRule = "Rider $actingRiderId attempted Pickup OTP on Order #$orderId assigned to ${currentOrder.assignedRiderId}",
                actionTaken = "CROSS_RIDER_MUTATION_BLOCKED"
            )
            AntiAbuseSecurityEngine.recordExternalThreatEvent(event)
            return Result.failure(SecurityException("Ownership violation: Order #$orderId is assigned to ${currentOrder.assignedRiderId}, not $actingRiderId."))
        }

        // Only the entered value is trimmed. A wrong OTP returns failure with no state change and
        // no threat event.
        if (currentOrder.pickupOtp != enteredOtp.trim()) {
            return Result.failure(IllegalArgumentException("Invalid 4-Digit Pickup OTP!"))
        }
        // The order skips PICKED_UP and goes to IN_TRANSIT; the customer is then reminded of the
        // drop OTP.
        val updated = currentOrder.copy(
            orderStatus = OrderStatus.IN_TRANSIT,
            latestRiderQuickNote = "Parcel Picked Up! I am en route to the drop location."
        )
        _orders.value = _orders.value.map { o -> if (o.orderId == orderId) updated else o }
        syncAlarmStateWithOrders()
        markSyncTouch()
        pushNotification("CUSTOMER", currentOrder.customerId, "📦 Parcel Picked Up (#$orderId)", "Rider verified Pickup OTP & is In Transit to drop. Keep Drop OTP ${updated.deliveryOtp} ready.", orderId, triggerSystemNotification = true)
        return Result.success(updated)
    }

    // Rider-side drop OTP verification that settles the delivered order
    fun verifyDeliveryOtpByRider(orderId: String, enteredOtp: String, actingRiderId: String?): Result<CustomerOrder> {
        // Checks status, ownership, drop OTP and fare seal in that order, and any failed check
        // returns before any state changes. It then marks the order DELIVERED and posts money in
        // paise: the rider's earning and, for direct collections, commission debt; the company's
        // commission and receivable; a ledger entry; and a customer debit record.
        val order = _orders.value.find { it.orderId == orderId } ?: return Result.failure(IllegalArgumentException("Order not found"))

        // Lifecycle validation
        if (order.orderStatus != OrderStatus.IN_TRANSIT && order.orderStatus != OrderStatus.PICKED_UP) {
            // PICKED_UP is accepted along with IN_TRANSIT; any earlier state means the pickup OTP
            // was not verified.
            return Result.failure(IllegalStateException("Illegal status transition: Order #$orderId is currently ${order.orderStatus.displayTitle}. Pickup OTP must be verified before marking Delivered."))
        }

        // Ownership validation: Only the actual assigned rider can verify OTP
        if (actingRiderId != null && order.assignedRiderId != null && actingRiderId != order.assignedRiderId) {
            // Same ownership rule as at pickup, but recorded at CRITICAL severity because this
            // step moves money.
            val auditId = "OWN-${(1000..9999).random()}"
            AntiAbuseSecurityEngine.recordExternalThreatEvent(
                com.example.data.model.SecurityThreatEvent(
                    eventId = auditId,
                    threatType = com.example.data.model.SecurityThreatType.ROLE_PERMISSION_VIOLATION,
                    severity = com.example.data.model.ThreatSeverity.CRITICAL,
                    actorIdentifier = "Rider=$actingRiderId",
                    detectedRule = "Rider $actingRiderId attempted Drop OTP settlement on Order #$orderId assigned to ${order.assignedRiderId}",
                    actionTaken = "UNAUTHORIZED_SETTLEMENT_BLOCKED"
                )
            )
            return Result.failure(SecurityException("Ownership violation: Only assigned rider ${order.assignedRiderId} can complete delivery for #$orderId."))
        }

        // Drop OTP check
        if (order.deliveryOtp != enteredOtp.trim()) {
            // A wrong drop OTP changes nothing.
            return Result.failure(IllegalArgumentException("Invalid 4-Digit Delivery Drop OTP!"))
        }

        // Validate the fare seal so that tampered totals block settlement
        val isSealValid = CryptoSecurityEngine.verifyOrderFareSeal(
            orderId = order.orderId,
            distanceKm = order.distanceKm,
            totalCustomerPrice = parseAmountDouble(order.totalAmount),
            platformCommission = parseAmountDouble(order.platformCommission),
            riderEarnings = parseAmountDouble(order.riderEarning),
            providedSeal = order.fareSeal
        )
        // Recomputes the seal from the stored order's distance and parsed amount strings. A change
        // to any of them since creation fails here and blocks all posting.
        if (!isSealValid) {
            return Result.failure(IllegalStateException("HMAC-SHA256 Fare Seal Tamper Detected! Settlement blocked."))
        }

        // Direct collections change the payment status; other methods keep it
        val nextPaymentStatus = when (order.paymentMethod) {
            // Direct UPI is now marked paid to the rider, cash stays marked as unpaid cash due,
            // and gateway methods keep whatever status the callbacks set.
            CustomerPaymentMethod.DIRECT_RIDER_UPI -> PaymentVerificationStatus.DIRECT_TO_RIDER_PAID
            CustomerPaymentMethod.CASH_ON_DELIVERY -> PaymentVerificationStatus.UNPAID_CASH_DUE
            else -> order.paymentStatus
        }

        // Complete status successfully with notification
        val updatedOrder = order.copy(
            orderStatus = OrderStatus.DELIVERED,
            latestRiderQuickNote = "Parcel safely delivered! Thank you for using Quick Delivery.",
            paymentStatus = nextPaymentStatus,
            isPaidToCompany = order.paymentMethod.isCompanyCollectedGateway && order.paymentStatus == PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY
        )
        // isPaidToCompany is recomputed rather than copied: it is true only for a company-gateway
        // order whose payment was verified.
        _orders.value = _orders.value.map { if (it.orderId == orderId) updatedOrder else it }
        syncAlarmStateWithOrders()
        markSyncTouch()

        // Fare amounts
        val earningPaise = kotlin.math.round(parseAmountDouble(order.riderEarning) * 100).toLong()
        // Amounts come from the order's display strings through parseAmountDouble, so "₹160.00"
        // gives 16000 paise and an unparseable string gives 0.
        val commPaise = kotlin.math.round(parseAmountDouble(order.platformCommission) * 100).toLong()
        val totalPaise = kotlin.math.round(parseAmountDouble(order.totalAmount) * 100).toLong()

        // Decides who holds the customer's money. With direct-to-rider methods the rider keeps it
        // and owes the commission; with gateway methods the company already holds it.
        val isDirectToRiderCollection = order.paymentMethod.isDirectToRider

        // 1. Pay rider wallet earnings in PAISE (Exact)
        val assignedRiderId = order.assignedRiderId
        // With no assigned rider, the whole rider and company block is skipped and only the
        // customer record below is written.
        if (assignedRiderId != null) {
            var updatedRiderBalancePaise = 0L
            var updatedRiderDebtPaise = 0L
            var riderName = "Rider Partner"

            // The earning is credited for every payment method, and debt rises by the commission
            // only for direct collection. Example with cash on delivery, a ₹128.00 earning, ₹32.00
            // commission, ₹1480.00 balance and ₹90.00 debt: balance 148000 + 12800 = 160800
            // (₹1608.00), debt 9000 + 3200 = 12200 (₹122.00).
            _riders.value = _riders.value.map { r ->
                if (r.riderId == assignedRiderId) {
                    // Captured from inside map for the records below. If the id is not in the
                    // list, the zero defaults and a generic name are used.
                    riderName = r.name
                    val rBalPaise = kotlin.math.round(r.walletBalanceInr * 100).toLong()
                    val rDebtPaise = kotlin.math.round(r.commissionDebtInr * 100).toLong()
                    
                    val nextBalPaise = rBalPaise + earningPaise
                    val nextDebtPaise = if (isDirectToRiderCollection) rDebtPaise + commPaise else rDebtPaise
                    
                    updatedRiderBalancePaise = nextBalPaise
                    updatedRiderDebtPaise = nextDebtPaise

                    // Both the daily and the lifetime delivery counts rise by one;
                    // completedOrdersToday feeds the daily limit check.
                    r.copy(
                        walletBalanceInr = nextBalPaise.toDouble() / 100.0,
                        commissionDebtInr = nextDebtPaise.toDouble() / 100.0,
                        totalDeliveries = r.totalDeliveries + 1,
                        completedOrdersToday = r.completedOrdersToday + 1
                    )
                } else r
            }

            // Log rider settlement earnings tx
            val riderEarningTx = WalletTransaction(
                transactionId = "TXN-${(1000..9999).random()}",
                accountId = assignedRiderId,
                accountRole = WalletAccountRole.RIDER,
                type = WalletTransactionType.DELIVERY_EARNING_CREDIT,
                title = "Delivery Earning (80% Split) • #${order.orderId}",
                subtitle = "${order.pickupAddress.fullAddress} -> ${order.dropAddress.fullAddress} (${order.paymentMethod.shortBadge})",
                amountPaise = earningPaise,
                isCredit = true,
                orderId = order.orderId,
                balanceAfterPaise = updatedRiderBalancePaise,
                commissionDebtAfterPaise = updatedRiderDebtPaise,
                paymentStatus = WalletTransactionStatus.VERIFIED,
                gatewayReferenceId = order.gatewayPaymentId ?: "DELIV-${order.orderId}"
            )

            // For direct collection, the earning and debt transactions are prepended together,
            // earning first. The company's earned commission and rider receivable both rise by the
            // commission, while available funds stay unchanged because the cash is with the rider.
            if (isDirectToRiderCollection) {
                // Any direct-to-rider method other than DIRECT_RIDER_UPI is labelled cash on
                // delivery.
                val methodName = if (order.paymentMethod == CustomerPaymentMethod.DIRECT_RIDER_UPI) "Direct-to-Rider UPI" else "Cash on Delivery"
                val debtTx = WalletTransaction(
                    transactionId = "TXN-${(1000..9999).random()}",
                    accountId = assignedRiderId,
                    accountRole = WalletAccountRole.RIDER,
                    type = WalletTransactionType.COMMISSION_DEBT_ACCRUED,
                    title = "Platform Commission Debt (20% Split) • #${order.orderId}",
                    subtitle = "20% Company commission owed on $methodName collection",
                    amountPaise = commPaise,
                    isCredit = false,
                    orderId = order.orderId,
                    balanceAfterPaise = updatedRiderBalancePaise,
                    commissionDebtAfterPaise = updatedRiderDebtPaise,
                    paymentStatus = WalletTransactionStatus.VERIFIED
                )
                _walletTransactions.value = listOf(riderEarningTx, debtTx) + _walletTransactions.value

                // Update company receivable summary
                val cSummary = _companyWalletSummary.value
                val nextRecv = cSummary.outstandingRiderCommissionReceivablePaise + commPaise
                val nextComm = cSummary.totalEarnedCommissionPaise + commPaise
                _companyWalletSummary.value = cSummary.copy(
                    totalEarnedCommissionPaise = nextComm,
                    outstandingRiderCommissionReceivablePaise = nextRecv
                )

                // Not a credit to the company, because it records money owed. Its running totals
                // are the receivable after this order and the unchanged available funds.
                val ledgerEntry = CompanyLedgerEntry(
                    entryId = "LEDGER-${(10000..99999).random()}",
                    type = CompanyLedgerEntryType.RIDER_COMMISSION_RECEIVABLE,
                    title = "Rider Commission Receivable (20% $methodName) • #${order.orderId}",
                    subtitle = "$riderName ($assignedRiderId) collected ${order.totalAmount} directly; 20% commission owed to Company",
                    amountPaise = commPaise,
                    isCreditToCompany = false,
                    orderId = order.orderId,
                    riderId = assignedRiderId,
                    transactionReference = "REC-${order.orderId}",
                    availableCompanyFundsAfterPaise = cSummary.verifiedAvailableFundsPaise,
                    outstandingReceivableAfterPaise = nextRecv
                )
                _companyLedgerEntries.value = listOf(ledgerEntry) + _companyLedgerEntries.value
            } else {
                // For gateway collection, only the earning is recorded and the commission counts
                // as earned. Available funds and receivable are untouched here because the
                // CUSTOMER_ORDER callback adds the net payment to available funds when it verifies
                // the payment.
                _walletTransactions.value = listOf(riderEarningTx) + _walletTransactions.value

                // Update company earned commission summary
                val cSummary = _companyWalletSummary.value
                val nextComm = cSummary.totalEarnedCommissionPaise + commPaise
                _companyWalletSummary.value = cSummary.copy(
                    totalEarnedCommissionPaise = nextComm
                )

                // Recorded as a credit, referenced by the gateway payment id when there is one.
                val ledgerEntry = CompanyLedgerEntry(
                    entryId = "LEDGER-${(10000..99999).random()}",
                    type = CompanyLedgerEntryType.PLATFORM_COMMISSION_EARNED,
                    title = "Earned Platform Commission (20% Gateway) • #${order.orderId}",
                    subtitle = "20% Company share on verified ${order.paymentMethod.shortBadge} order",
                    amountPaise = commPaise,
                    isCreditToCompany = true,
                    orderId = order.orderId,
                    riderId = assignedRiderId,
                    transactionReference = order.gatewayPaymentId ?: "GW-COMM-${order.orderId}",
                    availableCompanyFundsAfterPaise = cSummary.verifiedAvailableFundsPaise,
                    outstandingReceivableAfterPaise = cSummary.outstandingRiderCommissionReceivablePaise
                )
                _companyLedgerEntries.value = listOf(ledgerEntry) + _companyLedgerEntries.value
            }
        }

        // 2. Record the customer's settlement debit in PAISE
        val customer = _customers.value.find { it.customerId == order.customerId }
        // The customer's wallet is not debited; the transaction only records the current balance
        // and dues. For a customer missing from the list, the record uses 850.0 and 0.0.
        val customerBalPaise = kotlin.math.round((customer?.walletBalanceInr ?: 850.0) * 100).toLong()
        val customerDebtPaise = kotlin.math.round((customer?.commissionDebtInr ?: 0.0) * 100).toLong()

        // The debit is the full order total in paise, whatever the payment method.
        val custTx = WalletTransaction(
            transactionId = "TXN-${(1000..9999).random()}",
            accountId = order.customerId,
            accountRole = WalletAccountRole.CUSTOMER,
            type = WalletTransactionType.ORDER_PAYMENT_DEBIT,
            title = "Order Delivered & Settled • #${order.orderId}",
            subtitle = "${order.vehicleType.title} (${order.totalAmount}) • ${order.paymentMethod.shortBadge}",
            amountPaise = totalPaise,
            isCredit = false,
            orderId = order.orderId,
            balanceAfterPaise = customerBalPaise,
            commissionDebtAfterPaise = customerDebtPaise
        )
        // Prepended after the rider records, so it sits first in the transaction list.
        _walletTransactions.value = listOf(custTx) + _walletTransactions.value

        // Persist the updated state
        persistSettingsSnapshot()

        // Notify customer
        pushNotification("CUSTOMER", order.customerId, "🎉 Order #$orderId Delivered!", "Your parcel has been delivered safely. Total Paid: ${order.totalAmount} (${order.paymentMethod.shortBadge}).", orderId, triggerSystemNotification = true)

        return Result.success(updatedOrder)
    }

    /**
     * Creates a PENDING gateway order for a company-collected method. Its purpose, such as
     * CUSTOMER_ORDER, RIDER_WALLET_TOPUP or RIDER_COMMISSION_REPAYMENT, is what
     * verifyAndProcessGatewayCallback later branches on. Direct-to-rider methods and amounts that
     * round to zero paise are refused.
     */
    @Synchronized
    fun initiateGatewayPaymentOrder(
        purpose: String,
        referenceId: String,
        amountInr: Double,
        paymentMethod: CustomerPaymentMethod,
        selectedUpiApp: UpiAppOption? = null,
        instrumentDetailsLabel: String = ""
    ): Result<GatewayPaymentOrder> {
        if (!paymentMethod.isCompanyCollectedGateway) {
            return Result.failure(IllegalArgumentException("${paymentMethod.displayTitle} is a direct-to-rider method and does not use the Company online payment gateway."))
        }

        // Convert INR to paise
        val amountPaise = kotlin.math.round(amountInr * 100.0).toLong()
        // Rounding happens before the check: ₹0.004 is 0.4 paise, rounds to 0 and is refused,
        // while ₹0.01 gives 1 paise and passes.
        if (amountPaise <= 0L) {
            return Result.failure(IllegalArgumentException("Gateway payment amount must be greater than ₹0.00."))
        }

        val gateway = getGatewayMerchantConfig()
        // Gateway order ids are a random six-digit number after a fixed prefix.
        val gatewayOrderId = "order_rzp_${(100000..999999).random()}"
        
        // For GATEWAY_UPI the UPI app defaults to the GOOGLE_PAY option when none was chosen;
        // other methods store no app. A blank label is replaced by a description for the method.
        val orderEntry = GatewayPaymentOrder(
            gatewayOrderId = gatewayOrderId,
            purpose = purpose,
            referenceId = referenceId,
            amountPaise = amountPaise,
            paymentMethod = paymentMethod,
            selectedUpiApp = if (paymentMethod == CustomerPaymentMethod.GATEWAY_UPI) (selectedUpiApp ?: UpiAppOption.GOOGLE_PAY) else null,
            instrumentDetailsLabel = instrumentDetailsLabel.ifBlank {
                when (paymentMethod) {
                    CustomerPaymentMethod.GATEWAY_UPI -> (selectedUpiApp ?: UpiAppOption.GOOGLE_PAY).displayName
                    CustomerPaymentMethod.GATEWAY_CREDIT_CARD -> "Credit Card (3DS Verified)"
                    CustomerPaymentMethod.GATEWAY_DEBIT_CARD -> "Debit Card (RuPay / Visa / Mastercard)"
                    CustomerPaymentMethod.GATEWAY_NET_BANKING -> "Indian Net Banking"
                    else -> paymentMethod.displayTitle
                }
            },
            environmentMode = gateway.environmentMode,
            status = GatewayCallbackStatus.PENDING
        )

        // Prepended. The environment mode is fixed at creation from the merchant config of that
        // moment.
        _gatewayOrders.value = listOf(orderEntry) + _gatewayOrders.value
        recordAuditLog("GATEWAY", referenceId, "GATEWAY_ORDER_INITIATED", "Created $gatewayOrderId ($purpose, ₹${"%.2f".format(Locale.US, orderEntry.amountInr)}, ${paymentMethod.shortBadge}, Mode=${gateway.environmentMode.name})")
        return Result.success(orderEntry)
    }

    /**
     * Helper to simulate the gateway signing a callback.
     */
    fun signGatewayCallback(gatewayOrderId: String, gatewayPaymentId: String, callbackStatus: GatewayCallbackStatus = GatewayCallbackStatus.SUCCESS): Result<String> {
        // Signs the order id, the payment id, the stored amount in paise and the status name, the
        // same fields verifyAndProcessGatewayCallback checks. The amount comes from the stored
        // gateway order, so a callback cannot change it. repayRiderCommissionOnline uses this to
        // complete its own payment.
        val gwOrder = _gatewayOrders.value.find { it.gatewayOrderId == gatewayOrderId }
            ?: return Result.failure(IllegalArgumentException("Gateway order $gatewayOrderId not found"))
        
        val sig = CryptoSecurityEngine.computePaymentGatewaySignature(
            gatewayOrderId,
            gatewayPaymentId,
            gwOrder.amountPaise,
            callbackStatus.name
        )
        return Result.success(sig)
    }

    /**
     * Verifies the gateway callback signature and atomic status.
     * Includes idempotency protection against automatic retries or duplicate deliveries.
     * Automatically triggers credits/deductions atomically inside SharedOrderRepository.
     */
    @Synchronized
    fun verifyAndProcessGatewayCallback(
        gatewayOrderId: String,
        gatewayPaymentId: String,
        callbackStatus: GatewayCallbackStatus,
        providedSignature: String,
        idempotencyKey: String? = null
    ): Result<GatewayPaymentOrder> {
        // A payment id that is empty after trimming is refused first. Next come the two replay
        // indexes, the state checks on the stored gateway order and the signature check. Only then
        // is the gateway order updated and money posted by status and purpose, followed by a sync
        // touch and an audit entry.
        val cleanPaymentId = gatewayPaymentId.trim()
        if (cleanPaymentId.isEmpty()) {
            return Result.failure(IllegalArgumentException("Gateway payment ID cannot be empty."))
        }
        
        // IDEMPOTENCY PROTECTION: Check if this payment ID has already been processed as SUCCESS
        val existingProcessed = processedGatewayCallbacks[cleanPaymentId]
        // The index holds only SUCCESS entries. A repeated SUCCESS callback returns the earlier
        // result with an audit note and no posting. A FAILED or REFUNDED callback for the same
        // payment id goes on to the checks below.
        if (existingProcessed != null) {
            if (existingProcessed.status == GatewayCallbackStatus.SUCCESS && callbackStatus == GatewayCallbackStatus.SUCCESS) {
                // Duplicate callback protection triggered: DO NOT DOUBLE-DEDUCT OR DOUBLE-CREDIT!
                recordAuditLog(
                    actorRole = "GATEWAY",
                    actorId = cleanPaymentId,
                    action = "DUPLICATE_CALLBACK_IGNORED",
                    details = "Idempotent replay prevented for already-verified payment $cleanPaymentId on ${existingProcessed.gatewayOrderId}"
                )
                return Result.success(existingProcessed)
            }
        }

        // Also check custom idempotency key replays
        if (!idempotencyKey.isNullOrBlank()) {
            // Same replay test, keyed by the trimmed idempotency key, which shares the map with
            // payment ids.
            val idemExisting = processedGatewayCallbacks[idempotencyKey.trim()]
            if (idemExisting != null) {
                if (idemExisting.status == GatewayCallbackStatus.SUCCESS && callbackStatus == GatewayCallbackStatus.SUCCESS) {
                    // Retried duplicate callback protected
                    recordAuditLog(
                        actorRole = "GATEWAY",
                        actorId = cleanPaymentId,
                        action = "DUPLICATE_CALLBACK_IGNORED",
                        details = "Idempotency key '${idempotencyKey.trim()}' prevented duplicate credit/deduction for $gatewayOrderId"
                    )
                    return Result.success(idemExisting)
                }
            }
        }

        val gwOrder = _gatewayOrders.value.find { it.gatewayOrderId == gatewayOrderId }
            ?: return Result.failure(IllegalArgumentException("Gateway order $gatewayOrderId not found"))

        // A SUCCESS callback for a gateway order already marked SUCCESS, or a REFUNDED one for an
        // order already REFUNDED, returns the stored order without checking the signature or
        // posting again. Other status changes, such as SUCCESS followed by REFUNDED, continue.
        if (gwOrder.status == GatewayCallbackStatus.SUCCESS && callbackStatus == GatewayCallbackStatus.SUCCESS) {
            return Result.success(gwOrder)
        }
        if (gwOrder.status == GatewayCallbackStatus.REFUNDED && callbackStatus == GatewayCallbackStatus.REFUNDED) {
            return Result.success(gwOrder)
        }

        // Verify HMAC-SHA256 signature cryptographically
        val sigValid = CryptoSecurityEngine.verifyPaymentGatewaySignature(
            gatewayOrderId,
            cleanPaymentId,
            gwOrder.amountPaise,
            callbackStatus.name,
            providedSignature
        )

        // An invalid signature records a CRITICAL REPLAY_TAMPERING event against the gateway
        // order's reference id and returns before any state is written.
        if (!sigValid) {
            // LOG TAMPERING ALERT
            val event = SecurityThreatEvent(
                eventId = "GW-SIG-${(1000..9999).random()}",
                threatType = SecurityThreatType.REPLAY_TAMPERING,
                severity = ThreatSeverity.CRITICAL,
                actorIdentifier = gwOrder.referenceId,
                detectedRule = "Invalid HMAC-SHA256 gateway callback signature for $gatewayOrderId / $cleanPaymentId",
                actionTaken = "UNVERIFIED_PAYMENT_CALLBACK_REJECTED"
            )
            AntiAbuseSecurityEngine.recordExternalThreatEvent(event)
            return Result.failure(SecurityException("Payment verification failed: Invalid or unverified gateway cryptographic signature."))
        }

        // The callback's status replaces the stored one, and signatureVerified becomes true, which
        // createCustomerOrder requires before marking an order paid.
        val updatedGwOrder = gwOrder.copy(
            status = callbackStatus,
            gatewayPaymentId = cleanPaymentId,
            gatewaySignature = providedSignature,
            signatureVerified = true
        )

        _gatewayOrders.value = _gatewayOrders.value.map { 
            if (it.gatewayOrderId == gatewayOrderId) updatedGwOrder else it 
        }

        // Write out states in orders and wallets
        when (callbackStatus) {
            // SUCCESS is indexed under the payment id and the optional key before any purpose
            // bookkeeping, so later replays are caught by the index checks above.
            GatewayCallbackStatus.SUCCESS -> {
                // Add successful payment ID to our idempotency index
                processedGatewayCallbacks[cleanPaymentId] = updatedGwOrder
                if (!idempotencyKey.isNullOrBlank()) {
                    processedGatewayCallbacks[idempotencyKey.trim()] = updatedGwOrder
                }

                // Posting is chosen by the purpose string; a purpose other than the three below
                // updates only the gateway order.
                when (gwOrder.purpose) {
                    "RIDER_WALLET_TOPUP" -> {
                        val riderId = gwOrder.referenceId
                        val rider = _riders.value.find { it.riderId == riderId } ?: return Result.failure(IllegalArgumentException("Rider $riderId not found"))
                        
                        // A top-up adds the gateway amount to the wallet and leaves debt as it is:
                        // ₹620.00 plus 50000 paise gives 62000 + 50000 = 112000 paise, or
                        // ₹1120.00. Top-ups do not change the company summary or ledger.
                        val newBalPaise = Math.rint(rider.walletBalanceInr * 100.0).toLong() + gwOrder.amountPaise
                        val currentDebtPaise = Math.rint(rider.commissionDebtInr * 100.0).toLong()
                        
                        val updatedRider = rider.copy(
                            walletBalanceInr = newBalPaise / 100.0
                        )
                        _riders.value = _riders.value.map { if (it.riderId == riderId) updatedRider else it }
                        
                        val topUpTx = WalletTransaction(
                            transactionId = "TXN-${(1000..9999).random()}",
                            accountId = riderId,
                            accountRole = WalletAccountRole.RIDER,
                            type = WalletTransactionType.WALLET_TOP_UP,
                            title = "Verified Online Wallet Top-Up (${gwOrder.paymentMethod.shortBadge})",
                            subtitle = "${gwOrder.instrumentDetailsLabel} • Ref $cleanPaymentId",
                            amountPaise = gwOrder.amountPaise,
                            isCredit = true,
                            balanceAfterPaise = newBalPaise,
                            commissionDebtAfterPaise = currentDebtPaise,
                            paymentStatus = WalletTransactionStatus.VERIFIED,
                            gatewayReferenceId = cleanPaymentId
                        )
                        _walletTransactions.value = listOf(topUpTx) + _walletTransactions.value
                        persistSettingsSnapshot()
                    }
                    "RIDER_COMMISSION_REPAYMENT" -> {
                        val riderId = gwOrder.referenceId
                        val rider = _riders.value.find { it.riderId == riderId } ?: return Result.failure(IllegalArgumentException("Rider $riderId not found"))
                        
                        val currentDebtPaise = Math.rint(rider.commissionDebtInr * 100.0).toLong()
                        // The repayment applied is capped at the current debt: with ₹95.00 owed
                        // and 12000 paise paid, 9500 is applied and debt becomes 0. Only the
                        // applied amount is posted to the rider transaction, the company summary
                        // and the ledger, and the wallet balance is not touched.
                        val appliedDebtReductionPaise = minOf(gwOrder.amountPaise, currentDebtPaise)
                        val remainingDebtPaise = (currentDebtPaise - appliedDebtReductionPaise).coerceAtLeast(0L)
                        
                        val currentBalPaise = Math.rint(rider.walletBalanceInr * 100.0).toLong()
                        
                        val updatedRider = rider.copy(
                            commissionDebtInr = remainingDebtPaise / 100.0
                        )
                        _riders.value = _riders.value.map { if (it.riderId == riderId) updatedRider else it }
                        
                        val repayTx = WalletTransaction(
                            transactionId = "TXN-${(1000..9999).random()}",
                            accountId = riderId,
                            accountRole = WalletAccountRole.RIDER,
                            type = WalletTransactionType.COMMISSION_DEBT_SETTLED,
                            title = "Online Commission Repayment (${gwOrder.paymentMethod.shortBadge})",
                            subtitle = "Verified via ${gwOrder.instrumentDetailsLabel} • Ref $cleanPaymentId",
                            amountPaise = appliedDebtReductionPaise,
                            isCredit = false,
                            balanceAfterPaise = currentBalPaise,
                            commissionDebtAfterPaise = remainingDebtPaise,
                            paymentStatus = WalletTransactionStatus.VERIFIED,
                            gatewayReferenceId = cleanPaymentId
                        )
                        _walletTransactions.value = listOf(repayTx) + _walletTransactions.value
                        
                        // Company ledger entry
                        val curSummary = _companyWalletSummary.value
                        // The receivable falls by the applied amount, clamped at zero. Available
                        // funds, funds awaiting bank settlement and total repaid each rise by the
                        // same amount.
                        val newReceivable = (curSummary.outstandingRiderCommissionReceivablePaise - appliedDebtReductionPaise).coerceAtLeast(0L)
                        val newAvail = curSummary.verifiedAvailableFundsPaise + appliedDebtReductionPaise
                        val newPending = curSummary.pendingGatewaySettlementPaise + appliedDebtReductionPaise
                        val newRepaid = curSummary.totalRiderCommissionRepaidPaise + appliedDebtReductionPaise
                        
                        _companyWalletSummary.value = curSummary.copy(
                            verifiedAvailableFundsPaise = newAvail,
                            pendingGatewaySettlementPaise = newPending,
                            outstandingRiderCommissionReceivablePaise = newReceivable,
                            totalRiderCommissionRepaidPaise = newRepaid
                        )
                        
                        val ledgerEntry = CompanyLedgerEntry(
                            entryId = "LEDGER-${(10000..99999).random()}",
                            type = CompanyLedgerEntryType.RIDER_COMMISSION_REPAID,
                            title = "Rider Commission Repaid Online • ${rider.name} ($riderId)",
                            subtitle = "Verified ${gwOrder.instrumentDetailsLabel} payment ($cleanPaymentId)",
                            amountPaise = appliedDebtReductionPaise,
                            isCreditToCompany = true,
                            riderId = riderId,
                            transactionReference = cleanPaymentId,
                            availableCompanyFundsAfterPaise = newAvail,
                            outstandingReceivableAfterPaise = newReceivable
                        )
                        _companyLedgerEntries.value = listOf(ledgerEntry) + _companyLedgerEntries.value
                        persistSettingsSnapshot()
                    }
                    "CUSTOMER_ORDER" -> {
                        // Update matching customer orders
                        _orders.value = _orders.value.map { 
                            // Orders match by reference id or by stored gateway order id, and
                            // every match is updated. Only payment fields change, so a searching
                            // order stays SEARCHING_RIDER and is not auto-assigned here.
                            // acceptOrderByRider's payment check now passes for it.
                            if (it.orderId == gwOrder.referenceId || it.gatewayOrderId == gatewayOrderId) {
                                it.copy(
                                    isPaidToCompany = true,
                                    paymentStatus = PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY,
                                    gatewayOrderId = gatewayOrderId,
                                    gatewayPaymentId = cleanPaymentId
                                )
                            } else it
                        }
                        
                        // Auto-sync with ledger entry
                        val feePaise = (gwOrder.amountPaise * 2) / 100 // 2% fee processing
                        // The 2% fee uses integer division, which truncates: 18750 × 2 / 100 =
                        // 375, and 18799 × 2 / 100 = 37598 / 100 = 375 as well. The net 18750 −
                        // 375 = 18375 paise goes to available and pending funds, while gross
                        // collections grow by 18750 and total fees by 375.
                        val netCollectedPaise = gwOrder.amountPaise - feePaise
                        
                        val curSummary = _companyWalletSummary.value
                        val newAvail = curSummary.verifiedAvailableFundsPaise + netCollectedPaise
                        val newPending = curSummary.pendingGatewaySettlementPaise + netCollectedPaise
                        
                        _companyWalletSummary.value = curSummary.copy(
                            verifiedAvailableFundsPaise = newAvail,
                            pendingGatewaySettlementPaise = newPending,
                            totalGatewayCustomerCollectionsPaise = curSummary.totalGatewayCustomerCollectionsPaise + gwOrder.amountPaise,
                            totalGatewayFeesPaise = curSummary.totalGatewayFeesPaise + feePaise
                        )
                        
                        val collectionEntry = CompanyLedgerEntry(
                            entryId = "LEDGER-${(10000..99999).random()}",
                            type = CompanyLedgerEntryType.CUSTOMER_GATEWAY_COLLECTION,
                            title = "Verified Customer Online Payment (${gwOrder.paymentMethod.shortBadge})",
                            subtitle = "${gwOrder.instrumentDetailsLabel} • Ref $cleanPaymentId (Held by Gateway for T+1 Bank Settlement)",
                            amountPaise = gwOrder.amountPaise,
                            isCreditToCompany = true,
                            orderId = gwOrder.referenceId,
                            transactionReference = cleanPaymentId,
                            availableCompanyFundsAfterPaise = newAvail,
                            outstandingReceivableAfterPaise = curSummary.outstandingRiderCommissionReceivablePaise
                        )
                        
                        val feeEntry = CompanyLedgerEntry(
                            entryId = "LEDGER-${(10000..99999).random()}",
                            type = CompanyLedgerEntryType.GATEWAY_PROCESSING_FEE,
                            title = "Gateway Processing Fee (2.0%) • $cleanPaymentId",
                            subtitle = "Deducted by ${getGatewayMerchantConfig().providerName}",
                            amountPaise = feePaise,
                            isCreditToCompany = false,
                            orderId = gwOrder.referenceId,
                            transactionReference = "FEE-$cleanPaymentId",
                            availableCompanyFundsAfterPaise = newAvail,
                            outstandingReceivableAfterPaise = curSummary.outstandingRiderCommissionReceivablePaise
                        )
                        // The collection entry comes first and the fee entry after it, both ahead
                        // of older entries, and both record the same available funds after.
                        _companyLedgerEntries.value = listOf(collectionEntry, feeEntry) + _companyLedgerEntries.value
                    }
                    else -> {
                        // Other purposes need no further bookkeeping
                    }
                }
            }
            // A failed customer payment marks matching orders PAYMENT_FAILED. A failed repayment
            // writes a FAILED rider transaction with balance and debt unchanged. Other purposes
            // change only the gateway order.
            GatewayCallbackStatus.FAILED -> {
                if (gwOrder.purpose == "CUSTOMER_ORDER") {
                    _orders.value = _orders.value.map { 
                        if (it.orderId == gwOrder.referenceId || it.gatewayOrderId == gatewayOrderId) {
                            it.copy(
                                isPaidToCompany = false,
                                paymentStatus = PaymentVerificationStatus.PAYMENT_FAILED,
                                gatewayOrderId = gatewayOrderId,
                                gatewayPaymentId = cleanPaymentId
                            )
                        } else it
                    }
                } else if (gwOrder.purpose == "RIDER_COMMISSION_REPAYMENT") {
                    val rider = _riders.value.find { it.riderId == gwOrder.referenceId }
                    if (rider != null) {
                        val failedTx = WalletTransaction(
                            transactionId = "TXN-${(1000..9999).random()}",
                            accountId = rider.riderId,
                            accountRole = WalletAccountRole.RIDER,
                            type = WalletTransactionType.COMMISSION_DEBT_SETTLED,
                            title = "Commission Repayment Failed • ${gwOrder.paymentMethod.shortBadge}",
                            subtitle = "Gateway payment $cleanPaymentId failed — Debt unchanged",
                            amountPaise = gwOrder.amountPaise,
                            isCredit = false,
                            balanceAfterPaise = Math.rint(rider.walletBalanceInr * 100.0).toLong(),
                            commissionDebtAfterPaise = Math.rint(rider.commissionDebtInr * 100.0).toLong(),
                            paymentStatus = WalletTransactionStatus.FAILED,
                            gatewayReferenceId = cleanPaymentId
                        )
                        _walletTransactions.value = listOf(failedTx) + _walletTransactions.value
                    }
                }
            }
            // Cancellation affects customer orders only, marking them PAYMENT_CANCELLED.
            GatewayCallbackStatus.CANCELLED -> {
                if (gwOrder.purpose == "CUSTOMER_ORDER") {
                    _orders.value = _orders.value.map { 
                        if (it.orderId == gwOrder.referenceId || it.gatewayOrderId == gatewayOrderId) {
                            it.copy(
                                isPaidToCompany = false,
                                paymentStatus = PaymentVerificationStatus.PAYMENT_CANCELLED,
                                gatewayOrderId = gatewayOrderId,
                                gatewayPaymentId = cleanPaymentId
                            )
                        } else it
                    }
                }
            }
            // A refund marks matching orders REFUNDED_TO_CUSTOMER and leaves their stored payment
            // id as it was.
            GatewayCallbackStatus.REFUNDED -> {
                if (gwOrder.purpose == "CUSTOMER_ORDER") {
                    _orders.value = _orders.value.map { 
                        if (it.orderId == gwOrder.referenceId || it.gatewayOrderId == gatewayOrderId) {
                            it.copy(
                                isPaidToCompany = false,
                                paymentStatus = PaymentVerificationStatus.REFUNDED_TO_CUSTOMER
                            )
                        } else it
                    }
                    
                    // Deduct business funds on refund
                    val curSummary = _companyWalletSummary.value
                    // The gross amount is subtracted, not the net after the fee, and both totals
                    // are clamped at zero: available funds of 10000 paise less a refund of 18750
                    // leave 0.
                    val newAvail = (curSummary.verifiedAvailableFundsPaise - gwOrder.amountPaise).coerceAtLeast(0L)
                    val newPending = (curSummary.pendingGatewaySettlementPaise - gwOrder.amountPaise).coerceAtLeast(0L)
                    val newRefunds = curSummary.totalRefundsPaise + gwOrder.amountPaise
                    
                    _companyWalletSummary.value = curSummary.copy(
                        verifiedAvailableFundsPaise = newAvail,
                        pendingGatewaySettlementPaise = newPending,
                        totalRefundsPaise = newRefunds
                    )
                    
                    val refundEntry = CompanyLedgerEntry(
                        entryId = "LEDGER-${(10000..99999).random()}",
                        type = CompanyLedgerEntryType.CUSTOMER_REFUND,
                        title = "Gateway Payment Refunded • ${gwOrder.referenceId}",
                        subtitle = "Refunded to customer via ${gwOrder.paymentMethod.shortBadge} ($cleanPaymentId)",
                        amountPaise = gwOrder.amountPaise,
                        isCreditToCompany = false,
                        orderId = gwOrder.referenceId,
                        transactionReference = cleanPaymentId,
                        availableCompanyFundsAfterPaise = newAvail,
                        outstandingReceivableAfterPaise = curSummary.outstandingRiderCommissionReceivablePaise
                    )
                    _companyLedgerEntries.value = listOf(refundEntry) + _companyLedgerEntries.value
                }
            }
            // A pending callback resets matching customer orders to PENDING_GATEWAY_VERIFICATION
            // and not paid.
            GatewayCallbackStatus.PENDING -> {
                if (gwOrder.purpose == "CUSTOMER_ORDER") {
                    _orders.value = _orders.value.map { 
                        if (it.orderId == gwOrder.referenceId || it.gatewayOrderId == gatewayOrderId) {
                            it.copy(
                                isPaidToCompany = false,
                                paymentStatus = PaymentVerificationStatus.PENDING_GATEWAY_VERIFICATION,
                                gatewayOrderId = gatewayOrderId,
                                gatewayPaymentId = cleanPaymentId
                            )
                        } else it
                    }
                }
            }
        }

        // Reached for every status that was processed; the early returns above skip it.
        markSyncTouch()
        recordAuditLog(
            actorRole = "GATEWAY",
            actorId = cleanPaymentId,
            action = "GATEWAY_CALLBACK_${callbackStatus.name}",
            details = "Order=$gatewayOrderId (${gwOrder.purpose}) -> ${callbackStatus.displayLabel} (₹${String.format(Locale.US, "%.2f", gwOrder.amountInr)})"
        )
        
        return Result.success(updatedGwOrder)
    }

    /**
     * Rider repays outstanding commission debt through a simulated gateway payment,
     * deduplicated by idempotency key.
     */
    @Synchronized
    fun repayRiderCommissionOnline(
        riderId: String,
        amountInr: Double? = null,
        paymentMethod: CustomerPaymentMethod = CustomerPaymentMethod.GATEWAY_UPI,
        selectedUpiApp: UpiAppOption? = UpiAppOption.GOOGLE_PAY,
        idempotencyKey: String? = null
    ): Result<WalletTransaction> {
        // Returns the transaction already recorded for this key without any new gateway activity.
        // The map is shared with settleCommissionDebt, so a key used there returns that method's
        // transaction here too.
        if (!idempotencyKey.isNullOrBlank()) {
            processedSettlementIdempotencyKeys[idempotencyKey.trim()]?.let { existingTx ->
                return Result.success(existingTx)
            }
        }

        val rider = _riders.value.find { it.riderId == riderId }
            ?: return Result.failure(IllegalArgumentException("Rider account $riderId not found"))

        // A debt of zero or less is refused before any gateway order is created.
        val currentDebtPaise = round(rider.commissionDebtInr * 100.0).toLong()
        if (currentDebtPaise <= 0L) {
            return Result.failure(IllegalStateException("No outstanding commission debt to repay!"))
        }

        // A missing or non-positive amount repays the full debt, and larger amounts are capped at
        // it: with ₹95.00 owed, a request for ₹200 becomes ₹95.00.
        val repayInr = if (amountInr != null && amountInr > 0.0) {
            amountInr.coerceAtMost(currentDebtPaise / 100.0)
        } else {
            currentDebtPaise / 100.0
        }

        // Generate gateway link payment order context
        val orderResult = initiateGatewayPaymentOrder(
            "RIDER_COMMISSION_REPAYMENT",
            riderId,
            repayInr,
            paymentMethod,
            selectedUpiApp
        )
        // The purpose string must match the RIDER_COMMISSION_REPAYMENT branch in
        // verifyAndProcessGatewayCallback, where the debt is reduced. Calls into other
        // @Synchronized methods of this instance re-enter the same monitor, which JVM locks allow.
        val gwOrder = orderResult.getOrElse { return Result.failure(it) }

        // Simulate mock payment ID completion
        val mockPaymentId = "pay_rzp_${if (!idempotencyKey.isNullOrBlank()) idempotencyKey.trim() else (100000..999999).random()}"

        // The payment id is built from the key when one is given, so a retried call carries the
        // same payment id; otherwise a random number is used.
        val signature = signGatewayCallback(
            gwOrder.gatewayOrderId,
            mockPaymentId,
            GatewayCallbackStatus.SUCCESS
        ).getOrElse { return Result.failure(it) }

        // Processed as SUCCESS with the key, which posts the debt reduction, the company summary
        // change and the ledger entry.
        verifyAndProcessGatewayCallback(
            gwOrder.gatewayOrderId,
            mockPaymentId,
            GatewayCallbackStatus.SUCCESS,
            signature,
            idempotencyKey
        ).onFailure { return Result.failure(it) }

        // Finds the newest rider transaction carrying this payment id; first() throws
        // NoSuchElementException when none matches.
        val tx = _walletTransactions.value.first { it.accountId == riderId && it.gatewayReferenceId == mockPaymentId }
        // Cached only after the whole flow has succeeded.
        if (!idempotencyKey.isNullOrBlank()) {
            processedSettlementIdempotencyKeys[idempotencyKey.trim()] = tx
        }
        return Result.success(tx)
    }

    fun getTransactionsForAccount(accountId: String, role: WalletAccountRole): List<WalletTransaction> {
        return _walletTransactions.value.filter { it.accountId == accountId && it.accountRole == role }
    }

    /**
     * Credits a wallet directly, without a gateway order. The check runs on rounded paise with
     * both ends inclusive: ₹10.00 and ₹50,000.00 pass, ₹9.994 rounds to 999 paise and fails, and
     * ₹9.996 rounds to 1000 and passes.
     */
    fun topUpWallet(accountId: String, role: WalletAccountRole, amountInr: Double): Result<WalletTransaction> {
        val amountPaise = round(amountInr * 100.0).toLong()
        if (amountPaise < 1000L || amountPaise > 5000000L) { // ₹10 to ₹50,000 range check
            return Result.failure(IllegalArgumentException("Top-up amount must be between ₹10.00 and ₹50,000.00."))
        }

        return when (role) {
            // Rider top-up: the balance rises by the amount, and the debt is copied unchanged into
            // the transaction. The transaction gets a random reference, and the settings snapshot
            // is saved.
            WalletAccountRole.RIDER -> {
                val rider = _riders.value.find { it.riderId == accountId }
                    ?: return Result.failure(IllegalArgumentException("Rider account $accountId not found"))

                val balanceBeforePaise = round(rider.walletBalanceInr * 100.0).toLong()
                val balanceAfterPaise = balanceBeforePaise + amountPaise
                val debtBeforePaise = round(rider.commissionDebtInr * 100.0).toLong()

                val updatedRider = rider.copy(walletBalanceInr = balanceAfterPaise / 100.0)
                _riders.value = _riders.value.map { if (it.riderId == accountId) updatedRider else it }

                val mockRef = "pay_rzp_topup_${(10000..99999).random()}"
                val tx = WalletTransaction(
                    transactionId = "TXN-${(1000..9999).random()}",
                    accountId = accountId,
                    accountRole = WalletAccountRole.RIDER,
                    type = WalletTransactionType.WALLET_TOP_UP,
                    title = "Rider Wallet Top-Up",
                    subtitle = "Added via Authenticated UPI / Bank Transfer ($mockRef)",
                    amountPaise = amountPaise,
                    isCredit = true,
                    balanceAfterPaise = balanceAfterPaise,
                    commissionDebtAfterPaise = debtBeforePaise,
                    paymentStatus = WalletTransactionStatus.VERIFIED,
                    gatewayReferenceId = mockRef
                )
                _walletTransactions.value = listOf(tx) + _walletTransactions.value
                persistSettingsSnapshot()
                markSyncTouch()
                recordAuditLog("RIDER", accountId, "WALLET_TOP_UP", "Topped up ${tx.formattedAmount()} -> Balance ₹${updatedRider.walletBalanceInr}")
                Result.success(tx)
            }
            WalletAccountRole.CUSTOMER -> {
                // An unknown customer id is not an error. A profile is built from the id with a
                // fixed name and phone, credited, and appended to the customer list.
                val customer = _customers.value.find { it.customerId == accountId }
                    ?: CustomerProfile(accountId, "Quick Delivery Customer", "9876543210")

                val balanceBeforePaise = round(customer.walletBalanceInr * 100.0).toLong()
                val balanceAfterPaise = balanceBeforePaise + amountPaise
                val debtBeforePaise = round(customer.commissionDebtInr * 100.0).toLong()

                val updatedCustomer = customer.copy(walletBalanceInr = balanceAfterPaise / 100.0)
                // Checked against the list, since the profile above may have been created just
                // now.
                val exists = _customers.value.any { it.customerId == accountId }
                _customers.value = if (exists) {
                    _customers.value.map { if (it.customerId == accountId) updatedCustomer else it }
                } else {
                    _customers.value + updatedCustomer
                }

                // Customer top-ups write no persistence and carry no gateway reference.
                val tx = WalletTransaction(
                    transactionId = "TXN-${(1000..9999).random()}",
                    accountId = accountId,
                    accountRole = WalletAccountRole.CUSTOMER,
                    type = WalletTransactionType.WALLET_TOP_UP,
                    title = "Customer Wallet Top-Up",
                    subtitle = "Added via Quick Delivery UPI",
                    amountPaise = amountPaise,
                    isCredit = true,
                    balanceAfterPaise = balanceAfterPaise,
                    commissionDebtAfterPaise = debtBeforePaise
                )
                _walletTransactions.value = listOf(tx) + _walletTransactions.value
                markSyncTouch()
                recordAuditLog("CUSTOMER", accountId, "WALLET_TOP_UP", "Topped up ${tx.formattedAmount()} -> Balance ₹${updatedCustomer.walletBalanceInr}")
                Result.success(tx)
            }
        }
    }

    /**
     * Settles a rider's or customer's commission debt from the wallet balance, fully or partially.
     * Synchronized; the amount is clamped to the outstanding debt and the idempotency key is checked.
     */
    @Synchronized
    fun settleCommissionDebt(
        accountId: String,
        role: WalletAccountRole,
        amountInr: Double?,
        idempotencyKey: String?
    ): Result<WalletTransaction> {
        // 1. Idempotency check: return the transaction already recorded for this key
        if (!idempotencyKey.isNullOrBlank()) {
            // Returns the earlier transaction for a repeated key, with no change to balance or
            // debt. A key is cached only after a successful settlement.
            val cachedTx = processedSettlementIdempotencyKeys[idempotencyKey.trim()]
            if (cachedTx != null) {
                return Result.success(cachedTx)
            }
        }

        return when (role) {
            WalletAccountRole.RIDER -> {
                val rider = _riders.value.find { it.riderId == accountId }
                if (rider == null) return Result.failure(IllegalArgumentException("Rider account $accountId not found"))

                // 2. Convert values to integer paise (1 INR = 100 paise) to avoid floating point errors
                val currentDebtPaise = kotlin.math.round(rider.commissionDebtInr * 100.0).toLong()
                // Checks run in order: the rider exists, debt is above zero, the settle amount is
                // positive, and the wallet balance is enough. Each failure leaves state unchanged.
                if (currentDebtPaise <= 0L) return Result.failure(IllegalStateException("No pending commission debt to settle!"))

                // A null amount settles the whole debt, and a larger amount is cut to the debt:
                // ₹120 against ₹90.00 owed settles 9000 paise. A zero or negative request rounds
                // to a non-positive value and fails the next check.
                val settlePaise = if (amountInr != null) {
                    val requestedPaise = kotlin.math.round(amountInr * 100.0).toLong()
                    // Clamp to the outstanding debt
                    requestedPaise.coerceAtMost(currentDebtPaise)
                } else {
                    currentDebtPaise
                }

                if (settlePaise <= 0L) return Result.failure(IllegalArgumentException("Settlement amount must be greater than ₹0.00."))

                // 3. Check wallet funds
                val currentBalPaise = kotlin.math.round(rider.walletBalanceInr * 100.0).toLong()
                // The wallet must cover the full settle amount, with no partial payment from a
                // short balance, so ₹50.00 against ₹90.00 fails with nothing changed.
                if (currentBalPaise < settlePaise) {
                    return Result.failure(IllegalStateException("Insufficient wallet balance (₹${"%.2f".format(java.util.Locale.US, rider.walletBalanceInr)}) to settle ₹${"%.2f".format(java.util.Locale.US, settlePaise / 100.0)} commission debt. Please use Online UPI/Card Commission Repayment or top up first."))
                }

                // With a balance of 148000 and debt of 9000, settling 9000 leaves 139000
                // (₹1390.00) and 0.
                val newBalPaise = currentBalPaise - settlePaise
                val newDebtPaise = (currentDebtPaise - settlePaise).coerceAtLeast(0L)
                val newBalInr = newBalPaise / 100.0
                val newDebtInr = newDebtPaise / 100.0

                val updatedRider = rider.copy(
                    walletBalanceInr = newBalInr,
                    commissionDebtInr = newDebtInr
                )

                // 4. Update rider state
                _riders.value = _riders.value.map { if (it.riderId == accountId) updatedRider else it }

                // The same reference id goes on the wallet transaction and on the company ledger
                // entry (as transactionReference), which ties the two records together.
                val refId = "WAL-SETTLE-${(10000..99999).random()}"
                val tx = WalletTransaction(
                    transactionId = "TXN-${(1000..9999).random()}",
                    accountId = accountId,
                    accountRole = WalletAccountRole.RIDER,
                    type = WalletTransactionType.COMMISSION_DEBT_SETTLED,
                    title = "Platform Commission Debt Settled",
                    subtitle = "20% Admin Commission Cleared from Wallet Balance ($refId)",
                    amountPaise = settlePaise,
                    isCredit = false,
                    balanceAfterPaise = newBalPaise,
                    commissionDebtAfterPaise = newDebtPaise,
                    paymentStatus = WalletTransactionStatus.VERIFIED,
                    gatewayReferenceId = refId
                )
                _walletTransactions.value = listOf(tx) + _walletTransactions.value
                // The key is cached right after the transaction is stored, so a retry with the
                // same key returns it.
                if (!idempotencyKey.isNullOrBlank()) {
                    processedSettlementIdempotencyKeys[idempotencyKey.trim()] = tx
                }

                // 5. Update the company wallet summary with the repayment
                val curSummary = _companyWalletSummary.value
                // The money moves within the app's own wallets, so the receivable falls while
                // available funds and total repaid rise. Funds awaiting bank settlement stay as
                // they are, unlike in the online repayment callback.
                val newReceivablePaise = (curSummary.outstandingRiderCommissionReceivablePaise - settlePaise).coerceAtLeast(0L)
                val newAvailablePaise = curSummary.verifiedAvailableFundsPaise + settlePaise
                val newTotalRepaid = curSummary.totalRiderCommissionRepaidPaise + settlePaise

                _companyWalletSummary.value = curSummary.copy(
                    verifiedAvailableFundsPaise = newAvailablePaise,
                    outstandingRiderCommissionReceivablePaise = newReceivablePaise,
                    totalRiderCommissionRepaidPaise = newTotalRepaid
                )

                // 6. Record ledger credit entry to Company Ledger
                val companyEntry = CompanyLedgerEntry(
                    entryId = "LEDGER-${(10000..99999).random()}",
                    type = CompanyLedgerEntryType.RIDER_COMMISSION_REPAID,
                    title = "Rider Commission Repaid (Wallet Settlement) • ${rider.name}",
                    subtitle = "Cleared from Rider Wallet Balance ($refId)",
                    amountPaise = settlePaise,
                    isCreditToCompany = true,
                    riderId = accountId,
                    transactionReference = refId,
                    availableCompanyFundsAfterPaise = newAvailablePaise,
                    outstandingReceivableAfterPaise = newReceivablePaise
                )
                _companyLedgerEntries.value = listOf(companyEntry) + _companyLedgerEntries.value

                persistSettingsSnapshot()
                markSyncTouch()
                recordAuditLog(
                    actorRole = "RIDER",
                    actorId = accountId,
                    action = "COMMISSION_DEBT_SETTLED",
                    details = "Settled ₹${"%.2f".format(java.util.Locale.US, settlePaise / 100.0)} commission debt. Remaining debt: ₹${updatedRider.commissionDebtInr}"
                )

                Result.success(tx)
            }
            // Customer branch: same checks and rounding as the rider branch, but it also zeroes
            // the penalty. It writes no company summary or ledger entry and does not persist.
            WalletAccountRole.CUSTOMER -> {
                val customer = _customers.value.find { it.customerId == accountId }
                if (customer == null) return Result.failure(IllegalArgumentException("Customer account $accountId not found"))

                val currentDebtPaise = kotlin.math.round(customer.commissionDebtInr * 100.0).toLong()
                if (currentDebtPaise <= 0L) return Result.failure(IllegalStateException("No pending commission/platform dues to settle!"))

                val settlePaise = if (amountInr != null) {
                    val requestedPaise = kotlin.math.round(amountInr * 100.0).toLong()
                    requestedPaise.coerceAtMost(currentDebtPaise)
                } else {
                    currentDebtPaise
                }

                if (settlePaise <= 0L) return Result.failure(IllegalArgumentException("Settlement amount must be greater than ₹0.00."))

                val currentBalPaise = kotlin.math.round(customer.walletBalanceInr * 100.0).toLong()
                if (currentBalPaise < settlePaise) {
                    return Result.failure(IllegalStateException("Insufficient wallet balance (₹${"%.2f".format(java.util.Locale.US, customer.walletBalanceInr)}) to settle ₹${"%.2f".format(java.util.Locale.US, settlePaise / 100.0)} dues. Please top up first."))
                }

                val newBalPaise = currentBalPaise - settlePaise
                val newDebtPaise = (currentDebtPaise - settlePaise).coerceAtLeast(0L)

                // penaltyAmountInr resets to zero on any successful settlement, partial ones
                // included.
                val updatedCustomer = customer.copy(
                    penaltyAmountInr = 0.0,
                    walletBalanceInr = newBalPaise / 100.0,
                    commissionDebtInr = newDebtPaise / 100.0
                )

                _customers.value = _customers.value.map { if (it.customerId == accountId) updatedCustomer else it }

                val tx = WalletTransaction(
                    transactionId = "TXN-${(1000..9999).random()}",
                    accountId = accountId,
                    accountRole = WalletAccountRole.CUSTOMER,
                    type = WalletTransactionType.COMMISSION_DEBT_SETTLED,
                    title = "Platform Dues / Commission Settled",
                    subtitle = "Cleared pending platform dues from Customer Wallet",
                    amountPaise = settlePaise,
                    isCredit = false,
                    balanceAfterPaise = newBalPaise,
                    commissionDebtAfterPaise = newDebtPaise
                )
                _walletTransactions.value = listOf(tx) + _walletTransactions.value
                if (!idempotencyKey.isNullOrBlank()) {
                    processedSettlementIdempotencyKeys[idempotencyKey.trim()] = tx
                }
                markSyncTouch()
                recordAuditLog(
                    actorRole = "CUSTOMER",
                    actorId = accountId,
                    action = "COMMISSION_DEBT_SETTLED",
                    details = "Settled ₹${"%.2f".format(java.util.Locale.US, settlePaise / 100.0)} dues. Remaining debt: ₹${updatedCustomer.commissionDebtInr}"
                )

                Result.success(tx)
            }
        }
    }

    /**
     * Switches by the current flag. Online riders go through goToHomeEndShift, which refuses while
     * an order is active; offline riders go through startOrResumeRiderShift, which needs VERIFIED
     * KYC.
     */
    fun toggleRiderOnline(riderId: String): Result<Any?> {
        val current = _riders.value.find { it.riderId == riderId }
            ?: return Result.failure(IllegalArgumentException("Rider not found"))

        return if (current.isOnline) {
            goToHomeEndShift(riderId)
        } else {
            startOrResumeRiderShift(riderId)
        }
    }

    /**
     * Returns how many searching orders found an eligible rider, whether they were assigned or
     * only given a candidate, and 0 when auto-match is off. Each searching order is matched while
     * excluding its rejecters, and orders that are not searching pass through unchanged.
     */
    fun retryUnassignedOrdersAutomatically(): Int {
        var matchedCount = 0
        val autoCfg = _automationConfig.value
        if (!autoCfg.autoMatchEligibleRiders) {
            return 0
        }

        val updatedOrders = _orders.value.map { order ->
            if (order.orderStatus == OrderStatus.SEARCHING_RIDER) {
                val bestRider = findBestEligibleRiderForOrder(order.pickupAddress.lat, order.pickupAddress.lng, order.rejectedByRiderIds)
                if (bestRider != null) {
                    matchedCount++
                    if (autoCfg.autoAssignWithoutRiderConsent &&
                        !(order.paymentMethod.isCompanyCollectedGateway && order.paymentStatus != PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY)) {
                        // Assigns outright only when auto-assign is on and the order is not an
                        // unverified company-gateway payment, the same rule createCustomerOrder
                        // uses; otherwise only the candidate is set.
                        order.copy(
                            orderStatus = OrderStatus.RIDER_ASSIGNED,
                            assignedRiderId = bestRider.riderId,
                            assignedRiderName = bestRider.name,
                            assignedRiderPhone = bestRider.mobile,
                            assignedRiderVehicle = "${bestRider.vehicleType.title} (${bestRider.vehicleNumber})",
                            latestRiderQuickNote = "Auto-assigned on retry to ${bestRider.name} (${bestRider.workMode.shortBadge}).", autoMatchedByBackend = true
                        )
                    } else {
                        order.copy(candidateRiderId = bestRider.riderId, candidateRiderName = bestRider.name, autoMatchedByBackend = true)
                    }
                } else {
                    order
                }
            } else {
                order
            }
        }

        // The list is assigned once, then the alarm is re-synced, which stops the alert when no
        // order is still searching.
        _orders.value = updatedOrders
        syncAlarmStateWithOrders()
        return matchedCount
    }

    // -------------------------------------------------------------------------
    // ADMIN AUTOMATION CONFIG ACCESSORS
    // -------------------------------------------------------------------------
    suspend fun fetchAdminAutomationConfig(adminToken: String): Result<AdminAutomationConfig> {
        // Returns the current snapshot after the admin check and changes nothing.
        requireAdminRole(adminToken, "fetchAdminAutomationConfig").onFailure { return Result.failure(it) }
        return Result.success(_automationConfig.value)
    }

    suspend fun updateAdminAutomationConfig(newConfig: AdminAutomationConfig, adminToken: String): Result<AdminAutomationConfig> {
        // Limits are clamped rather than rejected: a full-time daily limit of 0 becomes 1 and 150
        // becomes 100. Concurrent limits fall within 1 to 5 and 1 to 3, a 0.5 km radius becomes
        // 1.0, and a ₹6000 wallet minimum becomes 5000.0. Other fields, such as the debt ceiling
        // and shift hours, are taken as given, and updatedBy is set to a fixed admin label.
        requireAdminRole(adminToken, "updateAdminAutomationConfig").onFailure { return Result.failure(it) }
        // 1. Clamp the incoming work mode limits to their allowed ranges
        val sanitizedRules = newConfig.workModeRules.copy(
            fullTimeMaxDailyOrders = newConfig.workModeRules.fullTimeMaxDailyOrders.coerceIn(1, 100),
            fullTimeMaxConcurrentOrders = newConfig.workModeRules.fullTimeMaxConcurrentOrders.coerceIn(1, 5),
            partTimeMaxDailyOrders = newConfig.workModeRules.partTimeMaxDailyOrders.coerceIn(1, 50),
            partTimeMaxConcurrentOrders = newConfig.workModeRules.partTimeMaxConcurrentOrders.coerceIn(1, 3)
        )

        // 2. Clamp service radius and wallet limits
        val sanitizedConfig = newConfig.copy(
            serviceRadiusKm = newConfig.serviceRadiusKm.coerceIn(1.0, 100.0),
            minRiderWalletBalanceInr = newConfig.minRiderWalletBalanceInr.coerceIn(0.0, 5000.0),
            workModeRules = sanitizedRules,
            updatedBy = "Jordan Ellis (Admin)",
            updatedAt = PricingConfig.currentTimestamp()
        )

        // The persist call saves only the subset of fields that the restore reads back.
        _automationConfig.value = sanitizedConfig
        persistSettingsSnapshot()
        recordAuditLog(
            actorRole = "ADMIN",
            actorId = "Jordan Ellis",
            action = "AUTOMATION_RULES_SAVED",
            details = "AutoMatch=${sanitizedConfig.autoMatchEligibleRiders}, AutoAssign=${sanitizedConfig.autoAssignWithoutRiderConsent}, Radius=${sanitizedConfig.serviceRadiusKm}km, FT Limit=${sanitizedRules.fullTimeMaxDailyOrders}, PT Limit=${sanitizedRules.partTimeMaxDailyOrders}"
        )

        return Result.success(sanitizedConfig)
    }

    /**
     * Passes straight through to ServerFareEngine, with no admin check.
     */
    fun getPricingVersionHistory(): List<PricingVersionRecord> {
        return com.example.data.pricing.ServerFareEngine.getPricingVersionHistory()
    }

    // Admin-only operations that read or change pricing, riders, customers, complaints,
    // security, firewall and company money, each checking the admin token first.

    suspend fun fetchAdminComplaints(adminToken: String): Result<List<PaymentComplaint>> {
        // The admin read methods below share one shape: getOrElse returns the RBAC failure early,
        // and otherwise the current snapshot is returned as it is.
        requireAdminRole(adminToken, "fetchAdminComplaints").getOrElse { return Result.failure(it) }
        return Result.success(_complaints.value)
    }

    suspend fun fetchAdminRiders(adminToken: String): Result<List<RiderProfile>> {
        requireAdminRole(adminToken, "fetchAdminRiders").getOrElse { return Result.failure(it) }
        return Result.success(_riders.value)
    }

    suspend fun fetchAdminCustomers(adminToken: String): Result<List<CustomerProfile>> {
        requireAdminRole(adminToken, "fetchAdminCustomers").getOrElse { return Result.failure(it) }
        return Result.success(_customers.value)
    }

    suspend fun fetchPricingConfig(adminToken: String): Result<PricingConfig> {
        requireAdminRole(adminToken, "fetchPricingConfig").getOrElse { return Result.failure(it) }
        return Result.success(_pricingConfig.value)
    }

    suspend fun updatePricingConfig(
        newConfig: PricingConfig,
        adminToken: String
    ): Result<PricingConfig> {
        requireAdminRole(adminToken, "updatePricingConfig").getOrElse { return Result.failure(it) }
        // The engine versions the config and returns the versioned copy, which is then mirrored
        // into the pricing flow. New orders read the version from the engine when they are
        // created.
        val versioned = ServerFareEngine.updatePricingConfig(newConfig, "Kiran Desai (Admin)")
        _pricingConfig.value = versioned
        markSyncTouch()
        recordAuditLog(
            "ADMIN",
            "Kiran Desai",
            "PRICING_CONFIG_UPDATED",
            "Saved Pricing v${versioned.configVersion} (${versioned.surgePresetName})"
        )
        return Result.success(versioned)
    }

    suspend fun applySurgePresetAdmin(
        preset: SurgePreset,
        adminToken: String
    ): Result<PricingConfig> {
        requireAdminRole(adminToken, "applySurgePresetAdmin").getOrElse { return Result.failure(it) }
        // Applying a preset also yields a new pricing version, which is mirrored and audited the
        // same way.
        val updated = ServerFareEngine.applySurgePreset(preset, "Kiran Desai (Admin)")
        _pricingConfig.value = updated
        markSyncTouch()
        recordAuditLog(
            "ADMIN",
            "Kiran Desai",
            "SURGE_PRESET_APPLIED",
            "Applied Surge ${updated.surgePresetName} (${updated.surgeMultiplier}x) -> Pricing v${updated.configVersion}"
        )
        return Result.success(updated)
    }

    suspend fun decideRiderKycAdmin(
        riderId: String,
        verificationStatus: String,
        accountStatus: String,
        adminApprovalNote: String,
        adminToken: String
    ): Result<RiderProfile> {
        // The status must be an exact enum name, and an unknown one fails before any change.
        // accountStatus is stored as free text, and only the exact text ACTIVE lets the rider pass
        // eligibility.
        requireAdminRole(adminToken, "decideRiderKycAdmin").getOrElse { return Result.failure(it) }
        val statusEnum = runCatching {
            RiderVerificationStatus.valueOf(verificationStatus)
        }.getOrElse { return Result.failure(IllegalArgumentException("Unknown verification status '$verificationStatus'")) }
        // The audit entry is written only when the rider was found.
        var updatedRider: RiderProfile? = null
        _riders.value = _riders.value.map { rider ->
            if (rider.riderId == riderId) {
                rider.copy(
                    verificationStatus = statusEnum,
                    accountStatus = accountStatus,
                    adminApprovalNote = adminApprovalNote
                ).also { updatedRider = it }
            } else rider
        }
        updatedRider?.let {
            recordAuditLog(
                "ADMIN",
                "Kiran Desai",
                "RIDER_KYC_DECISION",
                "Rider ${it.name} (${it.riderId}) -> ${it.verificationStatus.displayTitle}: $adminApprovalNote"
            )
        }
        return updatedRider?.let { Result.success(it) }
            ?: Result.failure(IllegalArgumentException("Rider not found"))
    }

    suspend fun moderateCustomerAdmin(
        customerId: String,
        isSuspended: Boolean,
        suspensionReason: String?,
        resetPenalty: Boolean,
        adminToken: String
    ): Result<CustomerProfile> {
        // Unsuspending clears the reason. createCustomerOrder refuses a suspended customer and
        // shows that reason. With resetPenalty false, the current penalty is kept.
        requireAdminRole(adminToken, "moderateCustomerAdmin").getOrElse { return Result.failure(it) }
        var updatedCustomer: CustomerProfile? = null
        _customers.value = _customers.value.map { cust ->
            if (cust.customerId == customerId) {
                cust.copy(
                    isSuspended = isSuspended,
                    suspensionReason = if (isSuspended) suspensionReason else null,
                    penaltyAmountInr = if (resetPenalty) 0.0 else cust.penaltyAmountInr
                ).also { updatedCustomer = it }
            } else cust
        }
        updatedCustomer?.let {
            recordAuditLog(
                "ADMIN",
                "Kiran Desai",
                "CUSTOMER_MODERATION",
                "Customer ${it.name} (${it.customerId}) suspended=$isSuspended, resetPenalty=$resetPenalty"
            )
        }
        return updatedCustomer?.let { Result.success(it) }
            ?: Result.failure(IllegalArgumentException("Customer not found"))
    }

    suspend fun resolveComplaintAdmin(
        complaintId: String,
        status: ComplaintResolutionStatus,
        adminActionNote: String,
        adminToken: String
    ): Result<PaymentComplaint> {
        // Updates the status and note of the complaint with the given id. An unknown id leaves the
        // list as it is and returns a failure.
        requireAdminRole(adminToken, "resolveComplaintAdmin").getOrElse { return Result.failure(it) }
        var updatedComplaint: PaymentComplaint? = null
        _complaints.value = _complaints.value.map { c ->
            if (c.complaintId == complaintId) {
                c.copy(status = status, adminActionNote = adminActionNote)
                    .also { updatedComplaint = it }
            } else c
        }
        updatedComplaint?.let {
            recordAuditLog(
                "ADMIN",
                "Kiran Desai",
                "COMPLAINT_RESOLVED",
                "Complaint ${it.complaintId} -> ${it.status}: $adminActionNote"
            )
        }
        return updatedComplaint?.let { Result.success(it) }
            ?: Result.failure(IllegalArgumentException("Complaint not found"))
    }

    suspend fun fetchSecuritySummary(
        adminToken: String
    ): Result<SecurityShieldSummary> {
        requireAdminRole(adminToken, "fetchSecuritySummary").getOrElse { return Result.failure(it) }
        return Result.success(AntiAbuseSecurityEngine.getSecuritySummary())
    }

    suspend fun fetchSecurityThreats(
        adminToken: String
    ): Result<List<SecurityThreatEvent>> {
        requireAdminRole(adminToken, "fetchSecurityThreats").getOrElse { return Result.failure(it) }
        return Result.success(AntiAbuseSecurityEngine.getThreatEvents())
    }

    suspend fun unblockSecurityActor(
        actorKey: String,
        adminToken: String
    ): Result<SecurityShieldSummary> {
        requireAdminRole(adminToken, "unblockSecurityActor").getOrElse { return Result.failure(it) }
        // The same key is removed from the firewall's IP blacklist and unblocked in the anti-abuse
        // engine, so it can name either an IP or an actor.
        ApplicationFirewallEngine.removeBlacklistedIp(actorKey)
        AntiAbuseSecurityEngine.unblockActor(actorKey)
        return Result.success(AntiAbuseSecurityEngine.getSecuritySummary())
    }

    suspend fun fetchFirewallConfig(
        adminToken: String
    ): Result<FirewallConfig> {
        requireAdminRole(adminToken, "fetchFirewallConfig").getOrElse { return Result.failure(it) }
        return Result.success(ApplicationFirewallEngine.getConfig())
    }

    suspend fun updateFirewallConfig(
        wafSqlXssEnabled: Boolean,
        ddosRateLimitEnabled: Boolean,
        vpnBotBlockerEnabled: Boolean,
        adminToken: String
    ): Result<FirewallConfig> {
        requireAdminRole(adminToken, "updateFirewallConfig").getOrElse { return Result.failure(it) }
        // The three switches are passed to the firewall engine, which returns its updated config.
        val updated = ApplicationFirewallEngine.updateConfig(
            wafSqlXssEnabled = wafSqlXssEnabled,
            ddosRateLimitEnabled = ddosRateLimitEnabled,
            vpnBotBlockerEnabled = vpnBotBlockerEnabled
        )
        return Result.success(updated)
    }

    suspend fun fetchBlacklistedIps(
        adminToken: String
    ): Result<List<BlacklistedIpEntry>> {
        requireAdminRole(adminToken, "fetchBlacklistedIps").getOrElse { return Result.failure(it) }
        return Result.success(ApplicationFirewallEngine.getBlacklistedIps())
    }

    suspend fun addBlacklistedIpAdmin(
        ipAddress: String,
        reason: String,
        adminToken: String
    ): Result<List<BlacklistedIpEntry>> {
        requireAdminRole(adminToken, "addBlacklistedIpAdmin").getOrElse { return Result.failure(it) }
        // Returns the full blacklist after adding, so the caller sees the result.
        ApplicationFirewallEngine.addBlacklistedIp(ipAddress, reason, "Admin Firewall Console")
        return Result.success(ApplicationFirewallEngine.getBlacklistedIps())
    }

    suspend fun removeBlacklistedIpAdmin(
        ipAddress: String,
        adminToken: String
    ): Result<List<BlacklistedIpEntry>> {
        requireAdminRole(adminToken, "removeBlacklistedIpAdmin").getOrElse { return Result.failure(it) }
        ApplicationFirewallEngine.removeBlacklistedIp(ipAddress)
        return Result.success(ApplicationFirewallEngine.getBlacklistedIps())
    }

    suspend fun fetchCompanyWalletSummary(
        adminToken: String
    ): Result<CompanyWalletSummary> {
        requireAdminRole(adminToken, "fetchCompanyWalletSummary").getOrElse { return Result.failure(it) }
        return Result.success(_companyWalletSummary.value)
    }

    suspend fun fetchCompanyLedgerEntries(
        adminToken: String
    ): Result<List<CompanyLedgerEntry>> {
        requireAdminRole(adminToken, "fetchCompanyLedgerEntries").getOrElse { return Result.failure(it) }
        return Result.success(_companyLedgerEntries.value)
    }

    suspend fun fetchCompanySettlements(
        adminToken: String
    ): Result<List<CompanySettlementRecord>> {
        requireAdminRole(adminToken, "fetchCompanySettlements").getOrElse { return Result.failure(it) }
        return Result.success(_companySettlements.value)
    }

    suspend fun settlePendingGatewayFundsToBankAdmin(
        adminToken: String,
        settlementNote: String
    ): Result<CompanySettlementRecord> {
        // The admin check runs outside the lock. The summary work runs in synchronized(this), the
        // same monitor the @Synchronized methods use, so it cannot interleave with them.
        requireAdminRole(adminToken, "settlePendingGatewayFundsToBankAdmin").onFailure { err ->
            return Result.failure(err)
        }
        synchronized(this) {
            val cur = _companyWalletSummary.value
            // Everything awaiting settlement moves in one transfer; an amount of zero or less is
            // refused.
            val pendingAmount = cur.pendingGatewaySettlementPaise
            if (pendingAmount <= 0L) {
                return Result.failure(IllegalStateException("No pending gateway funds awaiting bank settlement (Pending: ₹0.00)."))
            }

            val bankRef = "UTR-HDFC-${(100000..999999).random()}"
            val newSettlementId = "SETTLE-${(1000..9999).random()}"
            // Gross equals net and the fee is zero. orderIdsIncluded lists at most five of the
            // orders marked paid to the company, starting from the newest, and is not tied to the
            // amount settled.
            val record = CompanySettlementRecord(
                settlementId = newSettlementId,
                utrNumber = bankRef,
                grossGatewayAmountPaise = pendingAmount,
                gatewayFeePaise = 0L,
                netSettledToBankPaise = pendingAmount,
                destinationBankAccount = cur.registeredBankAccount,
                status = CompanySettlementStatus.SETTLED_IN_BANK,
                orderIdsIncluded = _orders.value.filter { it.isPaidToCompany }.map { it.orderId }.take(5)
            )

            // Apply settlement to summary
            val newSettledBankTotal = cur.settledInBankPaise + pendingAmount
            // Pending drops to zero and settled-in-bank grows by the same amount, while available
            // funds stay unchanged. With 18375 paise pending and 42000 already settled, the result
            // is 0 and 60375.
            _companyWalletSummary.value = cur.copy(
                pendingGatewaySettlementPaise = 0L,
                settledInBankPaise = newSettledBankTotal
            )

            _companySettlements.value = listOf(record) + _companySettlements.value

            // Ledger entry
            val ledgerEntry = CompanyLedgerEntry(
                entryId = "LEDGER-${(10000..99999).random()}",
                type = CompanyLedgerEntryType.BANK_SETTLEMENT_PAYOUT,
                title = "Bank Settlement Transfer • $bankRef",
                subtitle = "$settlementNote -> ${cur.registeredBankAccount}",
                amountPaise = pendingAmount,
                isCreditToCompany = true,
                transactionReference = record.settlementId,
                bankSettlementUtr = bankRef,
                availableCompanyFundsAfterPaise = cur.verifiedAvailableFundsPaise,
                outstandingReceivableAfterPaise = cur.outstandingRiderCommissionReceivablePaise,
                createdBy = "Neel Varma (Admin)"
            )
            // Recorded as a credit, with running totals taken from the summary as it was before
            // this change.
            _companyLedgerEntries.value = listOf(ledgerEntry) + _companyLedgerEntries.value

            recordAuditLog(
                actorRole = "ADMIN",
                actorId = "Neel Varma",
                action = "COMPANY_BANK_SETTLEMENT",
                details = "Settled ₹${String.format(Locale.US, "%.2f", pendingAmount / 100.0)} to ${cur.registeredBankAccount} (UTR: $bankRef)"
            )

            return Result.success(record)
        }
    }

    suspend fun recordAdminManualLedgerAdjustment(
        amountInr: Double,
        isCreditToCompany: Boolean,
        reason: String,
        adminToken: String
    ): Result<CompanyLedgerEntry> {
        requireAdminRole(adminToken, "recordAdminManualLedgerAdjustment").onFailure { err ->
            return Result.failure(err)
        }
        // Validation runs inside the lock. The reason must be at least four characters after
        // trimming, and the amount must round to at least one paisa.
        synchronized(this) {
            val trimmedReason = reason.trim()
            if (trimmedReason.length < 4) {
                return Result.failure(IllegalArgumentException("A clear audit reason (min 4 characters) is required for manual ledger adjustments."))
            }
            val amountPaise = Math.rint(amountInr * 100.0).toLong()
            if (amountPaise <= 0L) {
                return Result.failure(IllegalArgumentException("Adjustment amount must be greater than ₹0.00."))
            }

            val cur = _companyWalletSummary.value
            // A debit larger than the funds leaves 0, while the adjustment total records the full
            // amount: available funds of 5000 and a debit of 8000 give 0, and
            // totalManualAdjustmentsPaise falls by 8000.
            val newAvailableFunds = if (isCreditToCompany) {
                (cur.verifiedAvailableFundsPaise + amountPaise).coerceAtLeast(0L)
            } else {
                (cur.verifiedAvailableFundsPaise - amountPaise).coerceAtLeast(0L)
            }

            _companyWalletSummary.value = cur.copy(
                verifiedAvailableFundsPaise = newAvailableFunds,
                totalManualAdjustmentsPaise = cur.totalManualAdjustmentsPaise + (if (isCreditToCompany) amountPaise else -amountPaise)
            )

            val adjRef = "ADJ-${(10000..99999).random()}"
            val ledgerEntry = CompanyLedgerEntry(
                entryId = "LEDGER-${(10000..99999).random()}",
                type = CompanyLedgerEntryType.MANUAL_ADMIN_ADJUSTMENT,
                title = if (isCreditToCompany) "Manual Admin Credit Adjustment" else "Manual Admin Debit Adjustment",
                subtitle = "Audit Reason: $trimmedReason",
                amountPaise = amountPaise,
                isCreditToCompany = isCreditToCompany,
                transactionReference = adjRef,
                availableCompanyFundsAfterPaise = newAvailableFunds,
                outstandingReceivableAfterPaise = cur.outstandingRiderCommissionReceivablePaise,
                createdBy = "Neel Varma (Admin)"
            )
            _companyLedgerEntries.value = listOf(ledgerEntry) + _companyLedgerEntries.value

            recordAuditLog(
                actorRole = "ADMIN",
                actorId = "Neel Varma",
                action = "COMPANY_WALLET_MANUAL_ADJUSTMENT",
                details = "${ledgerEntry.formattedSignedAmount()} ($adjRef): $trimmedReason"
            )

            return Result.success(ledgerEntry)
        }
    }

    /**
     * Stops the alert, clears the preferences synchronously with commit(), and empties all three
     * idempotency maps before rebuilding state. The automation config and riders are reset before
     * the company summary, which reads them. Seeding runs last so its rider match sees the default
     * state.
     */
    fun resetOrdersAndStateForTesting() {
        OrderAlertSoundManager.stopOrderAlert()
        prefs.edit().clear().commit()
        idempotencyKeyRegistry.clear()
        processedGatewayCallbacks.clear()
        processedSettlementIdempotencyKeys.clear()
        // The fare engine is reset first, so the pricing flow and the seeded quote both use its
        // defaults.
        ServerFareEngine.resetToDefaults()
        _pricingConfig.value = ServerFareEngine.getPricingConfig()
        _automationConfig.value = AdminAutomationConfig()
        _riders.value = defaultRidersList()
        _customers.value = defaultCustomersList()
        _walletTransactions.value = defaultWalletTransactionsList()
        _gatewayOrders.value = emptyList()
        _companyWalletSummary.value = defaultCompanyWalletSummary()
        _companyLedgerEntries.value = defaultCompanyLedgerEntries()
        _companySettlements.value = defaultCompanySettlements()
        _notifications.value = emptyList()
        _auditLogs.value = emptyList()
        _connectionHealth.value = ConnectionHealthState(
            status = SyncConnectionStatus.CONNECTED,
            isRemoteServerConfigured = QuickDeliveryApiClient.isRemoteBackendConfigured(),
            lastSyncedAt = nowTimeFormatted()
        )
        seedInitialOrder()
    }

    companion object {
        /**
         * Preferences file name; changing it leaves values saved under the old name unread.
         */
        private const val PREFS_NAME = "quick_delivery_authoritative_store_v2"

        @Volatile
        private var INSTANCE: SharedOrderRepository? = null

        // Double-checked locking so only one repository is ever created per process.
        fun getInstance(context: Context): SharedOrderRepository {
            // Double-checked locking: the unlocked read serves the common case, and the second
            // read inside the lock stops two threads that both saw null from each creating a
            // repository.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SharedOrderRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

}
