package com.example.data.repository

import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.CustomerProfile
import com.example.data.model.GatewayCallbackStatus
import com.example.data.model.RiderProfile
import com.example.data.model.UpiAppOption
import com.example.data.model.WalletAccountRole
import com.example.data.model.WalletTransaction
import com.example.data.model.WalletTransactionStatus
import com.example.data.model.WalletTransactionType
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.round
import kotlinx.coroutines.flow.MutableStateFlow

class SharedOrderRepository {
    private val _walletTransactions = MutableStateFlow(emptyList<WalletTransaction>())

    /**
     * Settlement transactions already processed, keyed by trimmed idempotency key.
     */
    private val processedSettlementIdempotencyKeys = ConcurrentHashMap<String, WalletTransaction>()

    private val _riders = MutableStateFlow<List<RiderProfile>>(emptyList())
    private val _customers = MutableStateFlow<List<CustomerProfile>>(emptyList())

    /**
     * Rider repays outstanding commission debt through a simulated gateway payment,
     * deduplicated by idempotency key.
     */
    @Synchronized
    fun repayRiderCommissionOnline_yxL6bBk(
        riderId: String,
        amountInr: Double? = null,
        paymentMethod: CustomerPaymentMethod = CustomerPaymentMethod.GATEWAY_UPI,
        selectedUpiApp: UpiAppOption? = UpiAppOption.GOOGLE_PAY,
        idempotencyKey: String? = null
    ): Result<WalletTransaction> {
        if (!idempotencyKey.isNullOrBlank()) {
            processedSettlementIdempotencyKeys[idempotencyKey.trim()]?.let { existingTx ->
                return Result.success(existingTx)
            }
        }

        val rider = _riders.value.find { it.riderId == riderId }
            ?: return Result.failure(IllegalArgumentException("Rider account $riderId not found"))

        val currentDebtPaise = round(rider.commissionDebtInr * 100.0).toLong()
        if (currentDebtPaise <= 0L) {
            return Result.failure(IllegalStateException("No outstanding commission debt to repay!"))
        }

        val repayInr = if (amountInr != null && amountInr > 0.0) {
            amountInr.coerceAtMost(currentDebtPaise / 100.0)
        } else {
            currentDebtPaise / 100.0
        }

        // Generate gateway link payment order context
        val orderResult = initiateGatewayPaymentOrder_hUnOzRk(
            "RIDER_COMMISSION_REPAYMENT",
            riderId,
            repayInr,
            paymentMethod,
            selectedUpiApp
        )
        val gwOrder = orderResult.getOrElse { return Result.failure(it) }

        // Simulate mock payment ID completion
        val mockPaymentId = "pay_rzp_${if (!idempotencyKey.isNullOrBlank()) idempotencyKey.trim() else (100000..999999).random()}"

        val signature = signGatewayCallback_0E7RQCE(
            gwOrder.gatewayOrderId,
            mockPaymentId,
            GatewayCallbackStatus.SUCCESS
        ).getOrElse { return Result.failure(it) }

        verifyAndProcessGatewayCallback_yxL6bBk(
            gwOrder.gatewayOrderId,
            mockPaymentId,
            GatewayCallbackStatus.SUCCESS,
            signature,
            idempotencyKey
        ).onFailure { return Result.failure(it) }

        val tx = _walletTransactions.value.first { it.accountId == riderId && it.gatewayReferenceId == mockPaymentId }
        if (!idempotencyKey.isNullOrBlank()) {
            processedSettlementIdempotencyKeys[idempotencyKey.trim()] = tx
        }
        return Result.success(tx)
    }

    fun getTransactionsForAccount(accountId: String, role: WalletAccountRole): List<WalletTransaction> {
        return _walletTransactions.value.filter { it.accountId == accountId && it.accountRole == role }
    }

    fun topUpWallet_0E7RQCE(accountId: String, role: WalletAccountRole, amountInr: Double): Result<WalletTransaction> {
        val amountPaise = round(amountInr * 100.0).toLong()
        if (amountPaise < 1000L || amountPaise > 5000000L) { // ₹10 to ₹50,000 range check
            return Result.failure(IllegalArgumentException("Top-up amount must be between ₹10.00 and ₹50,000.00."))
        }

        return when (role) {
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
                    sourceLabel = "Rider Wallet Top-Up",
                    referenceDetails = "Added via Authenticated UPI / Bank Transfer ($mockRef)",
                    amountInPaise = amountPaise,
                    isCredit = true,
                    balanceAfterInPaise = balanceAfterPaise,
                    debtAfterInPaise = debtBeforePaise,
                    status = WalletTransactionStatus.VERIFIED,
                    gatewayReferenceId = mockRef
                )
                _walletTransactions.value = listOf(tx) + _walletTransactions.value
                persistSettingsSnapshot()
                markSyncTouch()
                recordAuditLog("RIDER", accountId, "WALLET_TOP_UP", "Topped up ${tx.formattedAmount()} -> Balance ₹${updatedRider.walletBalanceInr}")
                Result.success(tx)
            }
            WalletAccountRole.CUSTOMER -> {
                val customer = _customers.value.find { it.customerId == accountId }
                    ?: CustomerProfile(accountId, "Quick Delivery Customer", "9876543210")

                val balanceBeforePaise = round(customer.walletBalanceInr * 100.0).toLong()
                val balanceAfterPaise = balanceBeforePaise + amountPaise
                val debtBeforePaise = round(customer.commissionDebtInr * 100.0).toLong()

                val updatedCustomer = customer.copy(walletBalanceInr = balanceAfterPaise / 100.0)
                val exists = _customers.value.any { it.customerId == accountId }
                _customers.value = if (exists) {
                    _customers.value.map { if (it.customerId == accountId) updatedCustomer else it }
                } else {
                    _customers.value + updatedCustomer
                }

                val tx = WalletTransaction(
                    transactionId = "TXN-${(1000..9999).random()}",
                    accountId = accountId,
                    accountRole = WalletAccountRole.CUSTOMER,
                    type = WalletTransactionType.WALLET_TOP_UP,
                    sourceLabel = "Customer Wallet Top-Up",
                    referenceDetails = "Added via Quick Delivery UPI",
                    amountInPaise = amountPaise,
                    isCredit = true,
                    balanceAfterInPaise = balanceAfterPaise,
                    debtAfterInPaise = debtBeforePaise
                )
                _walletTransactions.value = listOf(tx) + _walletTransactions.value
                markSyncTouch()
                recordAuditLog("CUSTOMER", accountId, "WALLET_TOP_UP", "Topped up ${tx.formattedAmount()} -> Balance ₹${updatedCustomer.walletBalanceInr}")
                Result.success(tx)
            }
        }
    }

}
