package com.example.data.repository

import com.example.data.model.CompanyLedgerEntry
import com.example.data.model.CompanyLedgerEntryType
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.GatewayCallbackStatus
import com.example.data.model.GatewayPaymentOrder
import com.example.data.model.OrderStatus
import com.example.data.model.PaymentVerificationStatus
import com.example.data.model.UpiAppOption
import com.example.data.model.WalletAccountRole
import com.example.data.model.WalletTransaction
import com.example.data.model.WalletTransactionStatus
import com.example.data.model.WalletTransactionType
import com.example.security.AntiAbuseSecurityEngine
import com.example.security.CryptoSecurityEngine
import java.util.Locale

object SharedOrderRepository {

    // Rider-side drop OTP verification that settles the delivered order
    fun verifyDeliveryOtpByRider(orderId: String, enteredOtp: String, actingRiderId: String?): Result<CustomerOrder> {
        val order = _orders.value.find { it.orderId == orderId } ?: return Result.failure(IllegalArgumentException("Order not found"))

        // Lifecycle validation
        if (order.orderStatus != OrderStatus.IN_TRANSIT && order.orderStatus != OrderStatus.PICKED_UP) {
            return Result.failure(IllegalStateException("Illegal status transition: Order #$orderId is currently ${order.orderStatus.displayTitle}. Pickup OTP must be verified before marking Delivered."))
        }

        // Ownership validation: Only the actual assigned rider can verify OTP
        if (actingRiderId != null && order.assignedRiderId != null && actingRiderId != order.assignedRiderId) {
            val auditId = "OWN-${(1000..9999).random()}"
            AntiAbuseSecurityEngine.recordExternalThreatEvent(
                com.example.data.model.SecurityThreatEvent(
                    eventId = auditId,
                    type = com.example.data.model.SecurityThreatType.ROLE_PERMISSION_VIOLATION,
                    severity = com.example.data.model.ThreatSeverity.CRITICAL,
                    subjectId = "Rider=$actingRiderId",
                    details = "Rider $actingRiderId attempted Drop OTP settlement on Order #$orderId assigned to ${order.assignedRiderId}",
                    actionTaken = "UNAUTHORIZED_SETTLEMENT_BLOCKED"
                )
            )
            return Result.failure(SecurityException("Ownership violation: Only assigned rider ${order.assignedRiderId} can complete delivery for #$orderId."))
        }

        // Drop OTP check
        if (order.deliveryOtp != enteredOtp.trim()) {
            return Result.failure(IllegalArgumentException("Invalid 4-Digit Delivery Drop OTP!"))
        }

        // Validate the fare seal so that tampered totals block settlement
        val isSealValid = CryptoSecurityEngine.verifyOrderFareSeal(
            orderId = order.orderId,
            distanceKm = order.distanceKm,
            totalAmountInr = parseAmountDouble(order.totalAmount),
            commissionInr = parseAmountDouble(order.platformCommission),
            earningInr = parseAmountDouble(order.riderEarning),
            receivedSeal = order.fareSeal
        )
        if (!isSealValid) {
            return Result.failure(IllegalStateException("HMAC-SHA256 Fare Seal Tamper Detected! Settlement blocked."))
        }

        // Direct collections change the payment status; other methods keep it
        val nextPaymentStatus = when (order.paymentMethod) {
            CustomerPaymentMethod.DIRECT_RIDER_UPI -> PaymentVerificationStatus.DIRECT_TO_RIDER_PAID
            CustomerPaymentMethod.CASH_ON_DELIVERY -> PaymentVerificationStatus.UNPAID_CASH_DUE
            else -> order.paymentStatus
        }

        // Complete status successfully with notification
        val updatedOrder = order.copy(
            orderStatus = OrderStatus.DELIVERED,
            statusMessage = "Parcel safely delivered! Thank you for using Quick Delivery.",
            paymentStatus = nextPaymentStatus,
            isPaymentVerified = order.paymentMethod.isCompanyCollectedGateway() && order.paymentStatus == PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY
        )
        _orders.value = _orders.value.map { if (it.orderId == orderId) updatedOrder else it }
        syncAlarmStateWithOrders()
        markSyncTouch()

        // Fare amounts
        val earningPaise = kotlin.math.round(parseAmountDouble(order.riderEarning) * 100).toLong()
        val commPaise = kotlin.math.round(parseAmountDouble(order.platformCommission) * 100).toLong()
        val totalPaise = kotlin.math.round(parseAmountDouble(order.totalAmount) * 100).toLong()

        val isDirectToRiderCollection = order.paymentMethod.isDirectToRider()

        // 1. Pay rider wallet earnings in PAISE (Exact)
        val assignedRiderId = order.assignedRiderId
        if (assignedRiderId != null) {
            var updatedRiderBalancePaise = 0L
            var updatedRiderDebtPaise = 0L
            var riderName = "Rider Partner"

            _riders.value = _riders.value.map { r ->
                if (r.riderId == assignedRiderId) {
                    riderName = r.name
                    val rBalPaise = kotlin.math.round(r.walletBalanceInr * 100).toLong()
                    val rDebtPaise = kotlin.math.round(r.commissionDebtInr * 100).toLong()
                    
                    val nextBalPaise = rBalPaise + earningPaise
                    val nextDebtPaise = if (isDirectToRiderCollection) rDebtPaise + commPaise else rDebtPaise
                    
                    updatedRiderBalancePaise = nextBalPaise
                    updatedRiderDebtPaise = nextDebtPaise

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
                id = "TXN-${(1000..9999).random()}",
                accountId = assignedRiderId,
                accountRole = WalletAccountRole.RIDER,
                type = WalletTransactionType.DELIVERY_EARNING_CREDIT,
                description = "Delivery Earning (80% Split) • #${order.orderId}",
                subtext = "${order.pickupAddress.fullAddress} -> ${order.dropAddress.fullAddress} (${order.paymentMethod.shortBadge})",
                amountPaise = earningPaise,
                isCredit = true,
                relatedOrderId = order.orderId,
                balanceAfterPaise = updatedRiderBalancePaise,
                commissionDebtAfterPaise = updatedRiderDebtPaise,
                status = WalletTransactionStatus.VERIFIED,
                transactionRef = order.gatewayPaymentId ?: "DELIV-${order.orderId}"
            )

            if (isDirectToRiderCollection) {
                val methodName = if (order.paymentMethod == CustomerPaymentMethod.DIRECT_RIDER_UPI) "Direct-to-Rider UPI" else "Cash on Delivery"
                val debtTx = WalletTransaction(
                    id = "TXN-${(1000..9999).random()}",
                    accountId = assignedRiderId,
                    accountRole = WalletAccountRole.RIDER,
                    type = WalletTransactionType.COMMISSION_DEBT_ACCRUED,
                    description = "Platform Commission Debt (20% Split) • #${order.orderId}",
                    subtext = "20% Company commission owed on $methodName collection",
                    amountPaise = commPaise,
                    isCredit = false,
                    relatedOrderId = order.orderId,
                    balanceAfterPaise = updatedRiderBalancePaise,
                    commissionDebtAfterPaise = updatedRiderDebtPaise,
                    status = WalletTransactionStatus.VERIFIED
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

                val ledgerEntry = CompanyLedgerEntry(
                    id = "LEDGER-${(10000..99999).random()}",
                    type = CompanyLedgerEntryType.RIDER_COMMISSION_RECEIVABLE,
                    title = "Rider Commission Receivable (20% $methodName) • #${order.orderId}",
                    description = "$riderName ($assignedRiderId) collected ${order.totalAmount} directly; 20% commission owed to Company",
                    amountPaise = commPaise,
                    isCredit = false,
                    relatedOrderId = order.orderId,
                    relatedRiderId = assignedRiderId,
                    transactionRef = "REC-${order.orderId}",
                    balanceAfterVerifiedPaise = cSummary.verifiedAvailableFundsPaise,
                    receivableAfterPaise = nextRecv
                )
                _companyLedgerEntries.value = listOf(ledgerEntry) + _companyLedgerEntries.value
            } else {
                _walletTransactions.value = listOf(riderEarningTx) + _walletTransactions.value

                // Update company earned commission summary
                val cSummary = _companyWalletSummary.value
                val nextComm = cSummary.totalEarnedCommissionPaise + commPaise
                _companyWalletSummary.value = cSummary.copy(
                    totalEarnedCommissionPaise = nextComm
                )

                val ledgerEntry = CompanyLedgerEntry(
                    id = "LEDGER-${(10000..99999).random()}",
                    type = CompanyLedgerEntryType.PLATFORM_COMMISSION_EARNED,
                    title = "Earned Platform Commission (20% Gateway) • #${order.orderId}",
                    description = "20% Company share on verified ${order.paymentMethod.shortBadge} order",
                    amountPaise = commPaise,
                    isCredit = true,
                    relatedOrderId = order.orderId,
                    relatedRiderId = assignedRiderId,
                    transactionRef = order.gatewayPaymentId ?: "GW-COMM-${order.orderId}",
                    balanceAfterVerifiedPaise = cSummary.verifiedAvailableFundsPaise,
                    receivableAfterPaise = cSummary.outstandingRiderCommissionReceivablePaise
                )
                _companyLedgerEntries.value = listOf(ledgerEntry) + _companyLedgerEntries.value
            }
        }

        // 2. Record the customer's settlement debit in PAISE
        val customer = _customers.value.find { it.customerId == order.customerId }
        val customerBalPaise = kotlin.math.round((customer?.walletBalanceInr ?: 850.0) * 100).toLong()
        val customerDebtPaise = kotlin.math.round((customer?.commissionDebtInr ?: 0.0) * 100).toLong()

        val custTx = WalletTransaction(
            id = "TXN-${(1000..9999).random()}",
            accountId = order.customerId,
            accountRole = WalletAccountRole.CUSTOMER,
            type = WalletTransactionType.ORDER_PAYMENT_DEBIT,
            description = "Order Delivered & Settled • #${order.orderId}",
            subtext = "${order.vehicleType.title} (${order.totalAmount}) • ${order.paymentMethod.shortBadge}",
            amountPaise = totalPaise,
            isCredit = false,
            relatedOrderId = order.orderId,
            balanceAfterPaise = customerBalPaise,
            commissionDebtAfterPaise = customerDebtPaise
        )
        _walletTransactions.value = listOf(custTx) + _walletTransactions.value

        // Persist the updated state
        persistSettingsSnapshot()

        // Notify customer
        pushNotification("CUSTOMER", order.customerId, "🎉 Order #$orderId Delivered!", "Your parcel has been delivered safely. Total Paid: ${order.totalAmount} (${order.paymentMethod.shortBadge}).", orderId, important = true)

        return Result.success(updatedOrder)
    }

    @Synchronized
    fun initiateGatewayPaymentOrder(
        purpose: String,
        referenceId: String,
        amountInr: Double,
        paymentMethod: CustomerPaymentMethod,
        selectedUpiApp: UpiAppOption? = null,
        instrumentDetailsLabel: String = ""
    ): Result<GatewayPaymentOrder> {
        if (!paymentMethod.isCompanyCollectedGateway()) {
            return Result.failure(IllegalArgumentException("${paymentMethod.displayTitle} is a direct-to-rider method and does not use the Company online payment gateway."))
        }

        // Convert INR to paise
        val amountPaise = kotlin.math.round(amountInr * 100.0).toLong()
        if (amountPaise <= 0L) {
            return Result.failure(IllegalArgumentException("Gateway payment amount must be greater than ₹0.00."))
        }

        val gateway = getGatewayMerchantConfig()
        val gatewayOrderId = "order_rzp_${(100000..999999).random()}"
        
        val orderEntry = GatewayPaymentOrder(
            gatewayOrderId = gatewayOrderId,
            purpose = purpose,
            referenceId = referenceId,
            amountPaise = amountPaise,
            paymentMethod = paymentMethod,
            upiApp = if (paymentMethod == CustomerPaymentMethod.GATEWAY_UPI) (selectedUpiApp ?: UpiAppOption.GOOGLE_PAY) else null,
            instrumentDetails = instrumentDetailsLabel.ifBlank {
                when (paymentMethod) {
                    CustomerPaymentMethod.GATEWAY_UPI -> (selectedUpiApp ?: UpiAppOption.GOOGLE_PAY).displayName
                    CustomerPaymentMethod.GATEWAY_CREDIT_CARD -> "Credit Card (3DS Verified)"
                    CustomerPaymentMethod.GATEWAY_DEBIT_CARD -> "Debit Card (RuPay / Visa / Mastercard)"
                    CustomerPaymentMethod.GATEWAY_NET_BANKING -> "Indian Net Banking"
                    else -> paymentMethod.displayTitle
                }
            },
            gatewayMode = gateway.environmentMode,
            callbackStatus = GatewayCallbackStatus.PENDING
        )

        _gatewayOrders.value = listOf(orderEntry) + _gatewayOrders.value
        recordAuditLog("GATEWAY", referenceId, "GATEWAY_ORDER_INITIATED", "Created $gatewayOrderId ($purpose, ₹${"%.2f".format(Locale.US, orderEntry.amountInr)}, ${paymentMethod.shortBadge}, Mode=${gateway.environmentMode.name})")
        return Result.success(orderEntry)
    }
}
