package com.example.data.repository

import com.example.data.model.AdminAutomationConfig
import com.example.data.model.CompanyLedgerEntry
import com.example.data.model.CompanyLedgerEntryType
import com.example.data.model.CompanyWalletSummary
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerProfile
import com.example.data.model.OrderStatus
import com.example.data.model.PricingConfig
import com.example.data.model.PricingVersionRecord
import com.example.data.model.RiderProfile
import com.example.data.model.WalletAccountRole
import com.example.data.model.WalletTransaction
import com.example.data.model.WalletTransactionStatus
import com.example.data.model.WalletTransactionType
import com.example.data.model.WorkModeRuleConfig
import kotlinx.coroutines.flow.MutableStateFlow

// This part of the SharedOrderRepository class covers settling commission debt, toggling a
// rider's online state, retrying automatic order matching, and reading or saving the admin
// automation settings. The members below are declared in other parts of the class and are
// used here (parameters marked "= <default>" are optional):
//   private fun persistSettingsSnapshot()
//   private fun recordAuditLog(actorRole: String, actorId: String, action: String, details: String)
//   private fun markSyncTouch(touch: String? = <default>)
//   private fun requireAdminRole(adminToken: String, operationName: String): Result<*>
//   fun findBestEligibleRiderForOrder(lat: Double, lng: Double, rejectedRiderIds: List<String>, radiusKm: Double = <default>): RiderProfile?
//   private fun syncAlarmStateWithOrders()
//   fun goToHomeEndShift(riderId: String, note: String? = <default>): Result<*>
//   fun startOrResumeRiderShift(riderId: String, mode: RiderWorkMode? = <default>, note: String? = <default>): Result<*>
/**
 * Shared order and ledger repository.
 */
class SharedOrderRepository {

    // -------------------------------------------------------------------------
    // IN-MEMORY STATE
    // -------------------------------------------------------------------------
    private val processedSettlementIdempotencyKeys = java.util.concurrent.ConcurrentHashMap<String, WalletTransaction>()
    /**
     * The auto-match flags are read from this value on each retry, so a saved change applies to
     * the next pass.
     */
    private val _automationConfig = MutableStateFlow(AdminAutomationConfig())
    private val _riders = MutableStateFlow<List<RiderProfile>>(emptyList())
    private val _customers = MutableStateFlow<List<CustomerProfile>>(emptyList())
    private val _walletTransactions = MutableStateFlow<List<WalletTransaction>>(emptyList())
    private val _companyWalletSummary = MutableStateFlow(CompanyWalletSummary())
    private val _companyLedgerEntries = MutableStateFlow<List<CompanyLedgerEntry>>(emptyList())

    private val _orders = MutableStateFlow<List<CustomerOrder>>(emptyList())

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
            // The key is trimmed before lookup and before storage, so " K1" and "K1" count as the
            // same request. A repeat returns the first transaction before the account is even
            // looked up.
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
                if (currentDebtPaise <= 0L) return Result.failure(IllegalStateException("No pending commission debt to settle!"))

                // A null amount means "settle everything". A larger request is cut down to the
                // debt, so asking for 200.00 against a 150.25 debt settles 15025 paise.
                val settlePaise = if (amountInr != null) {
                    val requestedPaise = kotlin.math.round(amountInr * 100.0).toLong()
                    // Clamp to the outstanding debt
                    requestedPaise.coerceAtMost(currentDebtPaise)
                } else {
                    currentDebtPaise
                }

                // This rejects zero or negative requests, and amounts that round to 0 paise.
                if (settlePaise <= 0L) return Result.failure(IllegalArgumentException("Settlement amount must be greater than ₹0.00."))

                // 3. Check wallet funds
                val currentBalPaise = kotlin.math.round(rider.walletBalanceInr * 100.0).toLong()
                // The wallet must cover the whole clamped amount. There is no partial settlement
                // from a short balance, and no state changes on this path.
                if (currentBalPaise < settlePaise) {
                    return Result.failure(IllegalStateException("Insufficient wallet balance (₹${"%.2f".format(java.util.Locale.US, rider.walletBalanceInr)}) to settle ₹${"%.2f".format(java.util.Locale.US, settlePaise / 100.0)} commission debt. Please use Online UPI/Card Commission Repayment or top up first."))
                }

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
                // entry (as associatedOrderId), which ties the two records together.
                val refId = "WAL-SETTLE-${(10000..99999).random()}"
                val tx = WalletTransaction(
                    id = "TXN-${(1000..9999).random()}",
                    accountId = accountId,
                    accountRole = WalletAccountRole.RIDER,
                    transactionType = WalletTransactionType.COMMISSION_DEBT_SETTLED,
                    category = "Platform Commission Debt Settled",
                    description = "20% Admin Commission Cleared from Wallet Balance ($refId)",
                    amountPaise = settlePaise,
                    isDebit = false,
                    balanceAfterPaise = newBalPaise,
                    commissionDebtAfterPaise = newDebtPaise,
                    status = WalletTransactionStatus.VERIFIED,
                    referenceId = refId
                )
                // Newest transactions are kept at the head of the list.
                _walletTransactions.value = listOf(tx) + _walletTransactions.value
                // The key is stored only after the balances and the transaction are written, so a
                // failed attempt can be retried with the same key.
                if (!idempotencyKey.isNullOrBlank()) {
                    processedSettlementIdempotencyKeys[idempotencyKey.trim()] = tx
                }

                // 5. Update the company wallet summary with the repayment
                val curSummary = _companyWalletSummary.value
                // The company receivable is floored at zero, and available funds and the repaid
                // total grow by exactly the settled amount.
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
                    id = "LEDGER-${(10000..99999).random()}",
                    entryType = CompanyLedgerEntryType.RIDER_COMMISSION_REPAID,
                    category = "Rider Commission Repaid (Wallet Settlement) • ${rider.name}",
                    description = "Cleared from Rider Wallet Balance ($refId)",
                    amountPaise = settlePaise,
                    isCredit = true,
                    associatedRiderId = accountId,
                    associatedOrderId = refId,
                    verifiedAvailableFundsAfterPaise = newAvailablePaise,
                    outstandingReceivableAfterPaise = newReceivablePaise
                )
                // Only the rider branch writes a company ledger entry and updates the company
                // summary.
                _companyLedgerEntries.value = listOf(companyEntry) + _companyLedgerEntries.value

                // The snapshot is persisted before the audit log is written, so a logged
                // settlement is already in the saved state.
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

                // Pending dues are reset to zero on any successful settlement, even a partial one.
                // Commission debt only drops by the settled amount.
                val updatedCustomer = customer.copy(
                    pendingDuesInr = 0.0,
                    walletBalanceInr = newBalPaise / 100.0,
                    commissionDebtInr = newDebtPaise / 100.0
                )

                _customers.value = _customers.value.map { if (it.customerId == accountId) updatedCustomer else it }

                val tx = WalletTransaction(
                    id = "TXN-${(1000..9999).random()}",
                    accountId = accountId,
                    accountRole = WalletAccountRole.CUSTOMER,
                    transactionType = WalletTransactionType.COMMISSION_DEBT_SETTLED,
                    category = "Platform Dues / Commission Settled",
                    description = "Cleared pending platform dues from Customer Wallet",
                    amountPaise = settlePaise,
                    isDebit = false,
                    balanceAfterPaise = newBalPaise,
                    commissionDebtAfterPaise = newDebtPaise
                )
                // This branch writes no company summary or ledger entry and does not call
                // persistSettingsSnapshot.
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
     * Which shift call runs depends on the rider's current isOnline flag. Its result is passed
     * through unchanged.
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
     * Only orders in SEARCHING_RIDER are considered. The return value counts every order that
     * found a rider, whether or not it was actually assigned.
     */
    fun retryUnassignedOrdersAutomatically(): Int {
        var matchedCount = 0
        val autoCfg = _automationConfig.value
        // With auto-match off, the orders are left untouched and the alarm state is not resynced.
        if (!autoCfg.autoMatchEligibleRiders) {
            return 0
        }

        val updatedOrders = _orders.value.map { order ->
            if (order.orderStatus == OrderStatus.SEARCHING_RIDER) {
                // Riders who already rejected this order are excluded from the search.
                val bestRider = findBestEligibleRiderForOrder(order.pickupAddress.lat, order.pickupAddress.lng, order.rejectedByRiderIds)
                if (bestRider != null) {
                    matchedCount++
                    if (autoCfg.autoAssignWithoutRiderConsent) {
                        order.copy(
                            orderStatus = OrderStatus.RIDER_ASSIGNED,
                            riderId = bestRider.riderId,
                            riderName = bestRider.name,
                            riderMobile = bestRider.mobile,
                            riderVehicle = "${bestRider.vehicleType.title} (${bestRider.vehicleNumber})",
                            notes = "Auto-assigned on retry to ${bestRider.name} (${bestRider.workMode.shortBadge}).", assignedRiderId = bestRider.riderId, assignedRiderName = bestRider.name, riderAssigned = true
                        )
                    } else {
                        // Without auto-assign, the rider is only recorded as a candidate. The
                        // status stays SEARCHING_RIDER, so the order is matched again on the next
                        // retry.
                        order.copy(assignedRiderId = bestRider.riderId, assignedRiderName = bestRider.name, riderAssigned = true)
                    }
                } else {
                    order
                }
            } else {
                order
            }
        }

        // The whole list is replaced even when nothing matched, and the alarm state is synced
        // afterwards.
        _orders.value = updatedOrders
        syncAlarmStateWithOrders()
        return matchedCount
    }

    // -------------------------------------------------------------------------
    // ADMIN AUTOMATION CONFIG ACCESSORS
    // -------------------------------------------------------------------------
    suspend fun fetchAdminAutomationConfig(adminToken: String): Result<AdminAutomationConfig> {
        // The return inside onFailure leaves the whole function, so a failed role check never
        // exposes the config.
        requireAdminRole(adminToken, "fetchAdminAutomationConfig").onFailure { return Result.failure(it) }
        return Result.success(_automationConfig.value)
    }

    suspend fun updateAdminAutomationConfig(newConfig: AdminAutomationConfig, adminToken: String): Result<AdminAutomationConfig> {
        // The role check runs before anything is clamped or stored.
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

        // The stored config always lies within the clamped ranges. For example, a radius of 250.0
        // km is saved as 100.0, and a full-time daily limit of 0 is saved as 1.
        _automationConfig.value = sanitizedConfig
        persistSettingsSnapshot()
        recordAuditLog(
            actorRole = "ADMIN",
            actorId = "Jordan Ellis",
            action = "AUTOMATION_RULES_SAVED",
            details = "AutoMatch=${sanitizedConfig.autoMatchEligibleRiders}, AutoAssign=${sanitizedConfig.autoAssignWithoutRiderConsent}, Radius=${sanitizedConfig.serviceRadiusKm}km, FT Limit=${sanitizedRules.fullTimeMaxDailyOrders}, PT Limit=${sanitizedRules.partTimeMaxDailyOrders}"
        )

        // The sanitized config is returned, not the input, so callers see the values that were
        // actually saved.
        return Result.success(sanitizedConfig)
    }

    /**
     * This returns the fare engine's history list directly, without making a copy here.
     */
    fun getPricingVersionHistory(): List<PricingVersionRecord> {
        return com.example.data.pricing.ServerFareEngine.pricingVersionHistory
    }

}
