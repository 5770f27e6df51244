package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.AdminAutomationConfig
import com.example.data.model.AppNotificationEvent
import com.example.data.model.BackendAuditLogEntry
import com.example.data.model.CompanyLedgerEntry
import com.example.data.model.CompanyLedgerEntryType
import com.example.data.model.CompanySettlementRecord
import com.example.data.model.CompanySettlementStatus
import com.example.data.model.ConnectionHealthState
import com.example.data.model.CustomerOrder
import com.example.data.model.GatewayPaymentOrder
import com.example.data.model.SyncConnectionStatus
import com.example.data.model.WalletTransaction
import com.example.data.network.QuickDeliveryApiClient
import com.example.data.pricing.ServerFareEngine
import com.example.security.OrderAlertSoundManager
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

class SharedOrderRepository private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("shared_order_bus", Context.MODE_PRIVATE)
    private val idempotencyKeyRegistry = ConcurrentHashMap<String, String>()
    private val processedGatewayCallbacks = ConcurrentHashMap<String, GatewayPaymentOrder>()
    private val processedSettlementIdempotencyKeys = ConcurrentHashMap<String, WalletTransaction>()

    private val _pricingConfig = MutableStateFlow(ServerFareEngine.getPricingConfig())
    private val _automationConfig = MutableStateFlow(AdminAutomationConfig())
    private val _connectionHealth = MutableStateFlow(ConnectionHealthState())
    private val _auditLogs = MutableStateFlow<List<BackendAuditLogEntry>>(emptyList())

    private val _riders = MutableStateFlow(defaultRidersList())
    private val _customers = MutableStateFlow(defaultCustomersList())
    private val _walletTransactions = MutableStateFlow(defaultWalletTransactionsList())
    private val _gatewayOrders = MutableStateFlow<List<GatewayPaymentOrder>>(emptyList())

    private val _companyWalletSummary = MutableStateFlow(defaultCompanyWalletSummary())
    private val _companyLedgerEntries = MutableStateFlow(defaultCompanyLedgerEntries())
    private val _companySettlements = MutableStateFlow(defaultCompanySettlements())

    private val _orders = MutableStateFlow<List<CustomerOrder>>(emptyList())
    private val _notifications = MutableStateFlow<List<AppNotificationEvent>>(emptyList())

    /**
     * This block follows every property declaration because Kotlin runs initializers in order, so
     * all the flows and maps already exist when the seed runs.
     */
    init {
        seedInitialOrder()
    }

    suspend fun settlePendingGatewayFundsToBankAdmin(
        adminToken: String,
        settlementNote: String
    ): Result<CompanySettlementRecord> {
        // The role check runs before the lock is taken. On failure it returns early and no state
        // is touched.
        requireAdminRole(adminToken, "settlePendingGatewayFundsToBankAdmin").onFailure { err ->
            return Result.failure(err)
        }
        // The summary, settlements, ledger and audit log are read and updated under one lock. A
        // second concurrent call then sees pending already at 0 and fails instead of settling the
        // same funds twice.
        synchronized(this) {
            val cur = _companyWalletSummary.value
            val pendingAmount = cur.pendingGatewaySettlementPaise
            // Zero or negative pending funds give a failure and nothing is recorded.
            if (pendingAmount <= 0L) {
                return Result.failure(IllegalStateException("No pending gateway funds awaiting bank settlement (Pending: ₹0.00)."))
            }

            val bankRef = "UTR-HDFC-${(100000..999999).random()}"
            val newSettlementId = "SETTLE-${(1000..9999).random()}"
            // The settled order list holds at most the first 5 orders paid to the company, not
            // every order the amount covers.
            val record = CompanySettlementRecord(
                settlementId = newSettlementId,
                bankTransferRef = bankRef,
                grossAmountPaise = pendingAmount,
                totalDeductionsPaise = 0L,
                netSettledPaise = pendingAmount,
                bankAccountSettledTo = cur.registeredBankAccount,
                status = CompanySettlementStatus.SETTLED_IN_BANK,
                settledOrderIds = _orders.value.filter { it.isPaidToCompany() }.map { it.orderId }.take(5)
            )

            // Apply settlement to summary
            val newSettledBankTotal = cur.settledInBankPaise + pendingAmount
            // The full pending amount moves into the bank total. For example, pending 25000 and
            // settled 100000 become pending 0 and settled 125000.
            _companyWalletSummary.value = cur.copy(
                pendingGatewaySettlementPaise = 0L,
                settledInBankPaise = newSettledBankTotal
            )

            // New records are prepended, so the list stays newest first. The same applies to the
            // ledger entries.
            _companySettlements.value = listOf(record) + _companySettlements.value

            // Ledger entry
            val ledgerEntry = CompanyLedgerEntry(
                entryId = "LEDGER-${(10000..99999).random()}",
                type = CompanyLedgerEntryType.BANK_SETTLEMENT_PAYOUT,
                referenceTitle = "Bank Settlement Transfer • $bankRef",
                detailMessage = "$settlementNote -> ${cur.registeredBankAccount}",
                amountPaise = pendingAmount,
                isCredit = true,
                relatedSettlementId = record.settlementId,
                bankTransferRef = bankRef,
                balanceAfterGatewayCollectedPaise = cur.verifiedAvailableFundsPaise,
                balanceAfterRiderReceivablePaise = cur.outstandingRiderCommissionReceivablePaise,
                performedByUser = "Neel Varma (Admin)"
            )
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
        synchronized(this) {
            val trimmedReason = reason.trim()
            // The reason is trimmed before the length check, so "  ab  " is rejected.
            if (trimmedReason.length < 4) {
                return Result.failure(IllegalArgumentException("A clear audit reason (min 4 characters) is required for manual ledger adjustments."))
            }
            // Rupees are converted to paise with half-even rounding. For example, 12.345 becomes
            // rint(1234.5) = 1234. Amounts under half a paisa round to 0 and are rejected, along
            // with negative ones.
            val amountPaise = Math.rint(amountInr * 100.0).toLong()
            if (amountPaise <= 0L) {
                return Result.failure(IllegalArgumentException("Adjustment amount must be greater than ₹0.00."))
            }

            val cur = _companyWalletSummary.value
            // Available funds never go below 0. The adjustment total below still records the full
            // amount, so a debit of 8000 against 5000 available leaves available at 0 and the
            // total at -8000.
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
                referenceTitle = if (isCreditToCompany) "Manual Admin Credit Adjustment" else "Manual Admin Debit Adjustment",
                detailMessage = "Audit Reason: $trimmedReason",
                amountPaise = amountPaise,
                isCredit = isCreditToCompany,
                relatedSettlementId = adjRef,
                balanceAfterGatewayCollectedPaise = newAvailableFunds,
                balanceAfterRiderReceivablePaise = cur.outstandingRiderCommissionReceivablePaise,
                performedByUser = "Neel Varma (Admin)"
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

    fun resetOrdersAndStateForTesting() {
        OrderAlertSoundManager.stopOrderAlert()
        // commit() writes synchronously, so stored state is cleared before the defaults are
        // reseeded.
        prefs.edit().clear().commit()
        idempotencyKeyRegistry.clear()
        processedGatewayCallbacks.clear()
        processedSettlementIdempotencyKeys.clear()
        // The fare engine is reset before its config is read, so the flow gets the defaults and
        // not the previous values.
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
            serverReachable = QuickDeliveryApiClient.isRemoteBackendConfigured(),
            lastSyncTime = nowTimeFormatted()
        )
        // Seeding comes last so that, as in init, it runs on fully reset state.
        seedInitialOrder()
    }

    companion object {
        @Volatile
        private var INSTANCE: SharedOrderRepository? = null

        fun getInstance(context: Context): SharedOrderRepository {
            val i = INSTANCE
            if (i != null) return i
            // The second read under the lock is needed because another thread may have created the
            // instance between the unlocked read and acquiring the lock. @Volatile makes the
            // published instance visible to the unlocked fast path.
            val syncedInstance = synchronized(this) {
                val j = INSTANCE
                if (j != null) return@synchronized j
                // Only the application context is kept, so this process-wide singleton does not
                // hold a shorter-lived context such as an Activity.
                val created = SharedOrderRepository(context.applicationContext)
                INSTANCE = created
                return@synchronized created
            }
            return syncedInstance
        }
    }
}
