package com.example.data.repository

import com.example.data.model.CompanyLedgerEntry
import com.example.data.model.CompanyLedgerEntryType
import com.example.data.model.CompanyWalletSummary
import com.example.data.model.CustomerOrder
import com.example.data.model.GatewayCallbackStatus
import com.example.data.model.GatewayPaymentOrder
import com.example.data.model.PaymentVerificationStatus
import com.example.data.model.RiderProfile
import com.example.data.model.SecurityThreatEvent
import com.example.data.model.SecurityThreatType
import com.example.data.model.ThreatSeverity
import com.example.data.model.WalletAccountRole
import com.example.data.model.WalletTransaction
import com.example.data.model.WalletTransactionStatus
import com.example.data.model.WalletTransactionType
import com.example.security.AntiAbuseSecurityEngine
import com.example.security.CryptoSecurityEngine
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

class SharedOrderRepository {

    private val _orders = MutableStateFlow<List<CustomerOrder>>(emptyList())
    private val _riders = MutableStateFlow<List<RiderProfile>>(emptyList())
    private val _walletTransactions = MutableStateFlow<List<WalletTransaction>>(emptyList())
    private val _gatewayOrders = MutableStateFlow<List<GatewayPaymentOrder>>(emptyList())
    private val processedGatewayCallbacks = ConcurrentHashMap<String, GatewayPaymentOrder>()
    private val _companyWalletSummary = MutableStateFlow(CompanyWalletSummary())
    private val _companyLedgerEntries = MutableStateFlow<List<CompanyLedgerEntry>>(emptyList())

    /**
     * Helper to simulate the gateway signing a callback.
     */
    fun signGatewayCallback(gatewayOrderId: String, gatewayPaymentId: String, callbackStatus: GatewayCallbackStatus = GatewayCallbackStatus.SUCCESS): Result<String> {
        // Signs with the stored amount, so callers cannot choose it. Pass an already trimmed
        // payment ID. Verification trims before checking, so a padded ID here gives a signature
        // that will not match.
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
        // @Synchronized serializes calls on this instance. Every read-copy-write of the flows
        // below relies on that, so no two callbacks interleave their updates.
        val cleanPaymentId = gatewayPaymentId.trim()
        if (cleanPaymentId.isEmpty()) {
            return Result.failure(IllegalArgumentException("Gateway payment ID cannot be empty."))
        }
        
        // IDEMPOTENCY PROTECTION: Check if this payment ID has already been processed as SUCCESS
        val existingProcessed = processedGatewayCallbacks[cleanPaymentId]
        if (existingProcessed != null) {
            // Only a SUCCESS retried after a SUCCESS is short-circuited. FAILED, CANCELLED,
            // REFUNDED or PENDING for an already-indexed payment still goes through signature
            // checking and bookkeeping, so a REFUNDED can follow a SUCCESS.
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
            // The caller's key shares one map with payment IDs and is trimmed the same way on
            // lookup and on store. A blank or null key is ignored.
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

        // A second SUCCESS for an order already marked SUCCESS returns the stored order as is,
        // even under a new payment ID. It skips signature checking, bookkeeping and the audit
        // entry.
        if (gwOrder.status == GatewayCallbackStatus.SUCCESS && callbackStatus == GatewayCallbackStatus.SUCCESS) {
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

        // The signature covers order ID, trimmed payment ID, the stored amount and the status
        // name. An altered amount, or a SUCCESS signature replayed as another status, fails here.
        // Nothing has been changed yet when this rejects.
        if (!sigValid) {
            // LOG TAMPERING ALERT
            val event = SecurityThreatEvent(
                id = "GW-SIG-${(1000..9999).random()}",
                type = SecurityThreatType.REPLAY_TAMPERING,
                severity = ThreatSeverity.CRITICAL,
                referenceId = gwOrder.referenceId,
                details = "Invalid HMAC-SHA256 gateway callback signature for $gatewayOrderId / $cleanPaymentId",
                actionTaken = "UNVERIFIED_PAYMENT_CALLBACK_REJECTED"
            )
            AntiAbuseSecurityEngine.recordExternalThreatEvent(event)
            // The threat event is recorded before returning. The caller gets a SecurityException
            // and no order, wallet or ledger state changes.
            return Result.failure(SecurityException("Payment verification failed: Invalid or unverified gateway cryptographic signature."))
        }

        // The gateway order is stored with its verified signature before any purpose-specific
        // bookkeeping runs.
        val updatedGwOrder = gwOrder.copy(
            status = callbackStatus,
            gatewayPaymentId = cleanPaymentId,
            gatewaySignature = providedSignature,
            isSignatureVerified = true
        )

        _gatewayOrders.value = _gatewayOrders.value.map { 
            if (it.gatewayOrderId == gatewayOrderId) updatedGwOrder else it 
        }

        // Write out states in orders and wallets
        when (callbackStatus) {
            GatewayCallbackStatus.SUCCESS -> {
                // Add successful payment ID to our idempotency index
                processedGatewayCallbacks[cleanPaymentId] = updatedGwOrder
                if (!idempotencyKey.isNullOrBlank()) {
                    processedGatewayCallbacks[idempotencyKey.trim()] = updatedGwOrder
                }

                when (gwOrder.purpose) {
                    "RIDER_WALLET_TOPUP" -> {
                        val riderId = gwOrder.referenceId
                        val rider = _riders.value.find { it.riderId == riderId } ?: return Result.failure(IllegalArgumentException("Rider $riderId not found"))
                        
                        // Balances are held in rupees as Double and converted to whole paise with
                        // rint before adding. For example, 0.29 * 100.0 is 28.999999999999996:
                        // toLong alone would give 28, rint gives 29.
                        val newBalPaise = Math.rint(rider.walletBalanceInr * 100.0).toLong() + gwOrder.amountPaise
                        // A top-up leaves commission debt untouched. It is read only to stamp
                        // debtAfterPaise on the transaction.
                        val currentDebtPaise = Math.rint(rider.commissionDebtInr * 100.0).toLong()
                        
                        val updatedRider = rider.copy(
                            walletBalanceInr = newBalPaise / 100.0
                        )
                        // Replacing the whole list with a mapped copy lets the StateFlow see a
                        // new, unequal value and emit it.
                        _riders.value = _riders.value.map { if (it.riderId == riderId) updatedRider else it }
                        
                        val topUpTx = WalletTransaction(
                            transactionId = "TXN-${(1000..9999).random()}",
                            accountReferenceId = riderId,
                            accountRole = WalletAccountRole.RIDER,
                            type = WalletTransactionType.WALLET_TOP_UP,
                            title = "Verified Online Wallet Top-Up (${gwOrder.paymentMethod.shortBadge})",
                            detailsLabel = "${gwOrder.instrumentDetailsLabel} • Ref $cleanPaymentId",
                            amountPaise = gwOrder.amountPaise,
                            isCredit = true,
                            balanceAfterPaise = newBalPaise,
                            debtAfterPaise = currentDebtPaise,
                            status = WalletTransactionStatus.VERIFIED,
                            gatewayReference = cleanPaymentId
                        )
                        // Transactions and ledger entries are prepended, so each list stays newest
                        // first.
                        _walletTransactions.value = listOf(topUpTx) + _walletTransactions.value
                        persistSettingsSnapshot()
                    }
                    "RIDER_COMMISSION_REPAYMENT" -> {
                        val riderId = gwOrder.referenceId
                        val rider = _riders.value.find { it.riderId == riderId } ?: return Result.failure(IllegalArgumentException("Rider $riderId not found"))
                        
                        val currentDebtPaise = Math.rint(rider.commissionDebtInr * 100.0).toLong()
                        // Only the part of the payment up to the current debt is applied and
                        // booked. The wallet balance is not changed. Example: a payment of 50000
                        // paise against a debt of 30000 applies 30000, leaves debt 0, and books
                        // 30000 in the ledger and summary.
                        val appliedDebtReductionPaise = minOf(gwOrder.amountPaise, currentDebtPaise)
                        val remainingDebtPaise = (currentDebtPaise - appliedDebtReductionPaise).coerceAtLeast(0L)
                        
                        val currentBalPaise = Math.rint(rider.walletBalanceInr * 100.0).toLong()
                        
                        val updatedRider = rider.copy(
                            commissionDebtInr = remainingDebtPaise / 100.0
                        )
                        _riders.value = _riders.value.map { if (it.riderId == riderId) updatedRider else it }
                        
                        val repayTx = WalletTransaction(
                            transactionId = "TXN-${(1000..9999).random()}",
                            accountReferenceId = riderId,
                            accountRole = WalletAccountRole.RIDER,
                            type = WalletTransactionType.COMMISSION_DEBT_SETTLED,
                            title = "Online Commission Repayment (${gwOrder.paymentMethod.shortBadge})",
                            detailsLabel = "Verified via ${gwOrder.instrumentDetailsLabel} • Ref $cleanPaymentId",
                            amountPaise = appliedDebtReductionPaise,
                            isCredit = false,
                            balanceAfterPaise = currentBalPaise,
                            debtAfterPaise = remainingDebtPaise,
                            status = WalletTransactionStatus.VERIFIED,
                            gatewayReference = cleanPaymentId
                        )
                        _walletTransactions.value = listOf(repayTx) + _walletTransactions.value
                        
                        // Company ledger entry
                        val curSummary = _companyWalletSummary.value
                        // The receivable is clamped at zero. The applied amount is added to
                        // available funds, pending settlement and the repaid total alike.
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
                            description = "Verified ${gwOrder.instrumentDetailsLabel} payment ($cleanPaymentId)",
                            amountPaise = appliedDebtReductionPaise,
                            isInflow = true,
                            relatedRiderId = riderId,
                            gatewayReference = cleanPaymentId,
                            resultingBalancePaise = newAvail,
                            resultingDebtPaise = newReceivable
                        )
                        _companyLedgerEntries.value = listOf(ledgerEntry) + _companyLedgerEntries.value
                        persistSettingsSnapshot()
                    }
                    "CUSTOMER_ORDER" -> {
                        // Update matching customer orders
                        _orders.value = _orders.value.map { 
                            // Matching by either the order's own ID or its stored gateway order ID
                            // can update more than one customer order.
                            if (it.orderId == gwOrder.referenceId || it.gatewayOrderId == gatewayOrderId) {
                                it.copy(
                                    isPaymentVerified = true,
                                    paymentVerificationStatus = PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY,
                                    gatewayOrderId = gatewayOrderId,
                                    gatewayPaymentId = cleanPaymentId
                                )
                            } else it
                        }
                        
                        // Auto-sync with ledger entry
                        val feePaise = (gwOrder.amountPaise * 2) / 100 // 2% fee processing
                        val netCollectedPaise = gwOrder.amountPaise - feePaise
                        
                        val curSummary = _companyWalletSummary.value
                        // Only the net amount after fee is added to available funds and pending
                        // settlement. The gross amount and the fee go to their own running totals.
                        val newAvail = curSummary.verifiedAvailableFundsPaise + netCollectedPaise
                        val newPending = curSummary.pendingGatewaySettlementPaise + netCollectedPaise
                        
                        _companyWalletSummary.value = curSummary.copy(
                            verifiedAvailableFundsPaise = newAvail,
                            pendingGatewaySettlementPaise = newPending,
                            totalGatewayCustomerCollectionsPaise = curSummary.totalGatewayCustomerCollectionsPaise + gwOrder.amountPaise,
                            totalGatewayFeesPaise = curSummary.totalGatewayFeesPaise + feePaise
                        )
                        
                        // The collection entry records the gross amount, yet its resulting balance
                        // is the post-fee figure. The fee entry below carries the same resulting
                        // balance, so the two read as one movement.
                        val collectionEntry = CompanyLedgerEntry(
                            entryId = "LEDGER-${(10000..99999).random()}",
                            type = CompanyLedgerEntryType.CUSTOMER_GATEWAY_COLLECTION,
                            title = "Verified Customer Online Payment (${gwOrder.paymentMethod.shortBadge})",
                            description = "${gwOrder.instrumentDetailsLabel} • Ref $cleanPaymentId (Held by Gateway for T+1 Bank Settlement)",
                            amountPaise = gwOrder.amountPaise,
                            isInflow = true,
                            relatedOrderId = gwOrder.referenceId,
                            gatewayReference = cleanPaymentId,
                            resultingBalancePaise = newAvail,
                            resultingDebtPaise = curSummary.outstandingRiderCommissionReceivablePaise
                        )
                        
                        val feeEntry = CompanyLedgerEntry(
                            entryId = "LEDGER-${(10000..99999).random()}",
                            type = CompanyLedgerEntryType.GATEWAY_PROCESSING_FEE,
                            title = "Gateway Processing Fee (2.0%) • $cleanPaymentId",
                            description = "Deducted by ${gatewayMerchantConfig.providerName}",
                            amountPaise = feePaise,
                            isInflow = false,
                            relatedOrderId = gwOrder.referenceId,
                            gatewayReference = "FEE-$cleanPaymentId",
                            resultingBalancePaise = newAvail,
                            resultingDebtPaise = curSummary.outstandingRiderCommissionReceivablePaise
                        )
                        // Collection is listed before fee. Both go ahead of older entries.
                        _companyLedgerEntries.value = listOf(collectionEntry, feeEntry) + _companyLedgerEntries.value
                    }
                    else -> {
                        // Other purposes need no further bookkeeping
                    }
                }
            }
            // A failed customer payment marks the matching orders failed but keeps the payment ID
            // on them.
            GatewayCallbackStatus.FAILED -> {
                if (gwOrder.purpose == "CUSTOMER_ORDER") {
                    _orders.value = _orders.value.map { 
                        if (it.orderId == gwOrder.referenceId || it.gatewayOrderId == gatewayOrderId) {
                            it.copy(
                                isPaymentVerified = false,
                                paymentVerificationStatus = PaymentVerificationStatus.PAYMENT_FAILED,
                                gatewayOrderId = gatewayOrderId,
                                gatewayPaymentId = cleanPaymentId
                            )
                        } else it
                    }
                } else if (gwOrder.purpose == "RIDER_COMMISSION_REPAYMENT") {
                    // A failed repayment only records a FAILED transaction showing the unchanged
                    // balance and debt. If the rider cannot be found, nothing is recorded.
                    val rider = _riders.value.find { it.riderId == gwOrder.referenceId }
                    if (rider != null) {
                        val failedTx = WalletTransaction(
                            transactionId = "TXN-${(1000..9999).random()}",
                            accountReferenceId = rider.riderId,
                            accountRole = WalletAccountRole.RIDER,
                            type = WalletTransactionType.COMMISSION_DEBT_SETTLED,
                            title = "Commission Repayment Failed • ${gwOrder.paymentMethod.shortBadge}",
                            detailsLabel = "Gateway payment $cleanPaymentId failed — Debt unchanged",
                            amountPaise = gwOrder.amountPaise,
                            isCredit = false,
                            balanceAfterPaise = Math.rint(rider.walletBalanceInr * 100.0).toLong(),
                            debtAfterPaise = Math.rint(rider.commissionDebtInr * 100.0).toLong(),
                            status = WalletTransactionStatus.FAILED,
                            gatewayReference = cleanPaymentId
                        )
                        _walletTransactions.value = listOf(failedTx) + _walletTransactions.value
                    }
                }
            }
            GatewayCallbackStatus.CANCELLED -> {
                // Cancellation touches only customer orders. Other purposes just get the gateway
                // order status update and the audit entry.
                if (gwOrder.purpose == "CUSTOMER_ORDER") {
                    _orders.value = _orders.value.map { 
                        if (it.orderId == gwOrder.referenceId || it.gatewayOrderId == gatewayOrderId) {
                            it.copy(
                                isPaymentVerified = false,
                                paymentVerificationStatus = PaymentVerificationStatus.PAYMENT_CANCELLED,
                                gatewayOrderId = gatewayOrderId,
                                gatewayPaymentId = cleanPaymentId
                            )
                        } else it
                    }
                }
            }
            GatewayCallbackStatus.REFUNDED -> {
                if (gwOrder.purpose == "CUSTOMER_ORDER") {
                    _orders.value = _orders.value.map { 
                        if (it.orderId == gwOrder.referenceId || it.gatewayOrderId == gatewayOrderId) {
                            // The gateway order and payment IDs on the order are left as they are
                            // on refund.
                            it.copy(
                                isPaymentVerified = false,
                                paymentVerificationStatus = PaymentVerificationStatus.REFUNDED_TO_CUSTOMER
                            )
                        } else it
                    }
                    
                    // Deduct business funds on refund
                    val curSummary = _companyWalletSummary.value
                    // The refund takes the full gateway amount from available funds and pending
                    // settlement. Both are clamped at zero so the summary never goes negative.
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
                        description = "Refunded to customer via ${gwOrder.paymentMethod.shortBadge} ($cleanPaymentId)",
                        amountPaise = gwOrder.amountPaise,
                        isInflow = false,
                        relatedOrderId = gwOrder.referenceId,
                        gatewayReference = cleanPaymentId,
                        resultingBalancePaise = newAvail,
                        resultingDebtPaise = curSummary.outstandingRiderCommissionReceivablePaise
                    )
                    _companyLedgerEntries.value = listOf(refundEntry) + _companyLedgerEntries.value
                }
            }
            // PENDING updates only customer orders. No wallet or ledger state changes.
            GatewayCallbackStatus.PENDING -> {
                if (gwOrder.purpose == "CUSTOMER_ORDER") {
                    _orders.value = _orders.value.map { 
                        if (it.orderId == gwOrder.referenceId || it.gatewayOrderId == gatewayOrderId) {
                            it.copy(
                                isPaymentVerified = false,
                                paymentVerificationStatus = PaymentVerificationStatus.PENDING_GATEWAY_VERIFICATION,
                                gatewayOrderId = gatewayOrderId,
                                gatewayPaymentId = cleanPaymentId
                            )
                        } else it
                    }
                }
            }
        }

        // This sync touch and audit entry run for every status that passed signature checking. The
        // early returns above skip them.
        markSyncTouch()
        recordAuditLog(
            actorRole = "GATEWAY",
            actorId = cleanPaymentId,
            action = "GATEWAY_CALLBACK_${callbackStatus.name}",
            details = "Order=$gatewayOrderId (${gwOrder.purpose}) -> ${callbackStatus.displayLabel} (₹${String.format(Locale.US, "%.2f", gwOrder.amountInr)})"
        )
        
        // The result is the stored gateway order, also when the purpose matched no bookkeeping
        // branch.
        return Result.success(updatedGwOrder)
    }


}
