package com.example.data.repository

import com.example.data.model.CompanyLedgerEntryType
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.GatewayCallbackStatus
import com.example.data.model.OrderStatus
import com.example.data.model.PaymentVerificationStatus
import com.example.data.model.WalletAccountRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Wallet top-up, commission settlement and online payments through the gateway-payment lifecycle. */
@RunWith(RobolectricTestRunner::class)
class WalletAndGatewayTest {

    private lateinit var repo: SharedOrderRepository

    @Before
    fun setUp() {
        repo = freshRepository()
    }

    @Test
    fun topUpCreditsTheRiderWalletWithinTheAllowedRange() {
        assertTrue(repo.topUpWallet("RIDER-101", WalletAccountRole.RIDER, 5.0).isFailure)
        assertTrue(repo.topUpWallet("RIDER-999", WalletAccountRole.RIDER, 100.0).isFailure)

        val tx = repo.topUpWallet("RIDER-101", WalletAccountRole.RIDER, 250.0).getOrThrow()

        assertEquals(173_000L, tx.balanceAfterPaise)
        assertEquals(1730.0, repo.rider("RIDER-101").walletBalanceInr, 0.0)
        assertEquals(tx, repo.getTransactionsForAccount("RIDER-101", WalletAccountRole.RIDER).first())
    }

    @Test
    fun commissionSettlesFromTheWalletOncePerKey() {
        val receivableBefore = repo.companyWalletSummary.value.outstandingRiderCommissionReceivablePaise

        val tx = repo.settleCommissionDebt("RIDER-101", WalletAccountRole.RIDER, 40.0, "SETTLE-1").getOrThrow()
        val replay = repo.settleCommissionDebt("RIDER-101", WalletAccountRole.RIDER, 40.0, " SETTLE-1 ").getOrThrow()

        assertEquals(tx, replay)
        assertEquals(50.0, repo.rider("RIDER-101").commissionDebtInr, 0.0)
        assertEquals(1440.0, repo.rider("RIDER-101").walletBalanceInr, 0.0)
        assertEquals(receivableBefore - 4000, repo.companyWalletSummary.value.outstandingRiderCommissionReceivablePaise)
        val entry = repo.companyLedgerEntries.value.first()
        assertEquals(CompanyLedgerEntryType.RIDER_COMMISSION_REPAID, entry.type)
        assertEquals(tx.gatewayReferenceId, entry.transactionReference)
        // No amount settles the rest, which is then gone.
        assertEquals(5000L, repo.settleCommissionDebt("RIDER-101", WalletAccountRole.RIDER, null, null).getOrThrow().amountPaise)
        assertTrue(repo.settleCommissionDebt("RIDER-101", WalletAccountRole.RIDER, null, null).isFailure)
    }

    @Test
    fun commissionSettlementNeedsTheWholeAmountInTheWallet() {
        repo.setRiderCommissionDebt("RIDER-101", 2000.0).getOrThrow()

        assertTrue(repo.settleCommissionDebt("RIDER-101", WalletAccountRole.RIDER, null, "SETTLE-2").isFailure)

        assertEquals(2000.0, repo.rider("RIDER-101").commissionDebtInr, 0.0)
        assertEquals(1480.0, repo.rider("RIDER-101").walletBalanceInr, 0.0)
    }

    @Test
    fun onlineRepaymentClearsTheDebtThroughAVerifiedGatewayCallback() {
        val tx = repo.repayRiderCommissionOnline("RIDER-101", idempotencyKey = "REPAY-1").getOrThrow()

        assertEquals(9000L, tx.amountPaise)
        assertEquals(0.0, repo.rider("RIDER-101").commissionDebtInr, 0.0)
        assertEquals(1480.0, repo.rider("RIDER-101").walletBalanceInr, 0.0)
        val gateway = repo.gatewayOrders.value.single()
        assertEquals("RIDER_COMMISSION_REPAYMENT", gateway.purpose)
        assertEquals(GatewayCallbackStatus.SUCCESS, gateway.status)
        assertTrue(gateway.signatureVerified)
        assertEquals(CompanyLedgerEntryType.RIDER_COMMISSION_REPAID, repo.companyLedgerEntries.value.first().type)
        assertEquals(tx, repo.repayRiderCommissionOnline("RIDER-101", idempotencyKey = "REPAY-1").getOrThrow())
        assertTrue(repo.repayRiderCommissionOnline("RIDER-101").isFailure)
    }

    @Test
    fun aReplayedSuccessCallbackCreditsATopUpOnce() {
        val gw = repo.initiateGatewayPaymentOrder("RIDER_WALLET_TOPUP", "RIDER-101", 200.0, CustomerPaymentMethod.GATEWAY_UPI).getOrThrow()
        val signature = repo.signGatewayCallback(gw.gatewayOrderId, "pay_topup_1").getOrThrow()

        repeat(2) {
            repo.verifyAndProcessGatewayCallback(gw.gatewayOrderId, "pay_topup_1", GatewayCallbackStatus.SUCCESS, signature).getOrThrow()
        }

        assertEquals(1680.0, repo.rider("RIDER-101").walletBalanceInr, 0.0)
        assertEquals(1, repo.walletTransactions.value.count { it.gatewayReferenceId == "pay_topup_1" })
    }

    @Test
    fun aGatewayOrderWaitsForAVerifiedCallbackBeforeARiderTakesIt() {
        assertTrue(repo.initiateGatewayPaymentOrder("CUSTOMER_ORDER", "CUST-1002", 10.0, CustomerPaymentMethod.CASH_ON_DELIVERY).isFailure)
        val totalPaise = paise(quote().totalAmount)
        val gw = repo.initiateGatewayPaymentOrder("CUSTOMER_ORDER", "CUST-1002", totalPaise / 100.0, CustomerPaymentMethod.GATEWAY_UPI).getOrThrow()
        val order = repo.book(paymentMethod = CustomerPaymentMethod.GATEWAY_UPI, gatewayOrderId = gw.gatewayOrderId).getOrThrow()
        assertEquals(PaymentVerificationStatus.PENDING_GATEWAY_VERIFICATION, order.paymentStatus)
        assertTrue(repo.acceptOrderByRider(order.orderId, repo.rider("RIDER-101")).isFailure)

        // A signature made for another status does not verify a success.
        val forged = repo.signGatewayCallback(gw.gatewayOrderId, "pay_cust_1", GatewayCallbackStatus.FAILED).getOrThrow()
        val refused = repo.verifyAndProcessGatewayCallback(gw.gatewayOrderId, "pay_cust_1", GatewayCallbackStatus.SUCCESS, forged)
        assertTrue(refused.exceptionOrNull() is SecurityException)
        assertEquals(GatewayCallbackStatus.PENDING, repo.gatewayOrders.value.first().status)

        val signature = repo.signGatewayCallback(gw.gatewayOrderId, "pay_cust_1").getOrThrow()
        repo.verifyAndProcessGatewayCallback(gw.gatewayOrderId, "pay_cust_1", GatewayCallbackStatus.SUCCESS, signature).getOrThrow()

        val paid = repo.order(order.orderId)
        assertEquals(PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY, paid.paymentStatus)
        assertTrue(paid.isPaidToCompany)
        val collection = repo.companyLedgerEntries.value.first()
        assertEquals(CompanyLedgerEntryType.CUSTOMER_GATEWAY_COLLECTION, collection.type)
        assertEquals(totalPaise, collection.amountPaise)
        assertEquals(OrderStatus.RIDER_ASSIGNED, repo.acceptOrderByRider(order.orderId, repo.rider("RIDER-101")).getOrThrow().orderStatus)
    }

    @Test
    fun deliveringAPrepaidOrderPaysTheRiderAndBooksTheCommission() {
        val order = paidThenBooked()
        assertEquals(PaymentVerificationStatus.VERIFIED_PAID_TO_COMPANY, order.paymentStatus)
        repo.acceptOrderByRider(order.orderId, repo.rider("RIDER-101")).getOrThrow()
        repo.verifyPickupOtpByRider(order.orderId, order.pickupOtp, "RIDER-101").getOrThrow()
        val before = repo.rider("RIDER-101")
        val earnedBefore = repo.companyWalletSummary.value.totalEarnedCommissionPaise

        repo.verifyDeliveryOtpByRider(order.orderId, order.deliveryOtp, "RIDER-101").getOrThrow()

        val after = repo.rider("RIDER-101")
        assertEquals(paise(before.walletBalanceInr) + paise(order.riderEarning), paise(after.walletBalanceInr))
        assertEquals(before.commissionDebtInr, after.commissionDebtInr, 0.0)
        val entry = repo.companyLedgerEntries.value.first()
        assertEquals(CompanyLedgerEntryType.PLATFORM_COMMISSION_EARNED, entry.type)
        assertEquals(paise(order.platformCommission), entry.amountPaise)
        assertEquals(earnedBefore + entry.amountPaise, repo.companyWalletSummary.value.totalEarnedCommissionPaise)
    }

    /** Pays through the gateway first, then books with the verified gateway order. */
    private fun paidThenBooked(): CustomerOrder {
        val gw = repo.initiateGatewayPaymentOrder("CUSTOMER_ORDER", "CUST-1002", paise(quote().totalAmount) / 100.0, CustomerPaymentMethod.GATEWAY_UPI).getOrThrow()
        val signature = repo.signGatewayCallback(gw.gatewayOrderId, "pay_cust_2").getOrThrow()
        repo.verifyAndProcessGatewayCallback(gw.gatewayOrderId, "pay_cust_2", GatewayCallbackStatus.SUCCESS, signature).getOrThrow()
        return repo.book(paymentMethod = CustomerPaymentMethod.GATEWAY_UPI, gatewayOrderId = gw.gatewayOrderId).getOrThrow()
    }
}
