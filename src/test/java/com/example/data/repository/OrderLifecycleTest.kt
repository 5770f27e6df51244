/*
 * Takes an order from booking through pickup and delivery with SharedOrderRepository, reset in
 * setUp. Bookings must match the server quote and must not repeat. Each OTP must come from the
 * assigned rider, in the order pickup then delivery. Delivering a cash order settles the
 * commission into the rider's debt, the company receivable and the ledger, and settlement is
 * refused when the stored fare no longer matches. Refusals are checked to leave orders, proofs and
 * balances unchanged.
 */
package com.example.data.repository

import com.example.data.model.CompanyLedgerEntryType
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderProofRegistry
import com.example.data.model.OrderStatus
import com.example.data.model.SecurityThreatType
import com.example.data.model.WalletAccountRole
import com.example.data.model.WalletTransactionType
import com.example.security.AntiAbuseSecurityEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Booking, pickup OTP and delivery OTP with its settlement, through SharedOrderRepository. */
@RunWith(RobolectricTestRunner::class)
class OrderLifecycleTest {

    private lateinit var repo: SharedOrderRepository

    @Before
    fun setUp() {
        repo = freshRepository()
    }

    @Test
    fun bookingChargesTheServerFareAndMatchesTheNearestEligibleRider() {
        val q = quote()
        // The client fare is the quote's total in paise divided by 100, so it matches the server
        // quote to the paisa.
        val order = repo.book(clientFare = paise(q.totalAmount) / 100.0).getOrThrow()

        assertEquals(q.totalAmount, order.totalAmount)
        assertEquals(q.platformCommission, order.platformCommission)
        assertEquals(q.riderEarning, order.riderEarning)
        assertEquals(OrderStatus.SEARCHING_RIDER, order.orderStatus)
        // RIDER-101 stands at the pickup; RIDER-102 still awaits KYC.
        assertEquals("RIDER-101", order.candidateRiderId)
        // The new order is listed first in repo.orders.
        assertEquals(order, repo.orders.value.first())
    }

    @Test
    fun aClientFareOtherThanTheServerQuoteIsRefusedAndLogged() {
        val before = repo.orders.value

        // A fare one rupee below the server's total is enough to be refused.
        val result = repo.book(clientFare = paise(quote().totalAmount) / 100.0 - 1.0)

        assertTrue(result.exceptionOrNull() is SecurityException)
        // The refused booking adds no order, and it is logged as a fare-tamper threat.
        assertEquals(before, repo.orders.value)
        assertEquals(SecurityThreatType.UNAUTHORIZED_FARE_TAMPER, AntiAbuseSecurityEngine.getThreatEvents().first().threatType)
    }

    @Test
    fun repeatedBookingsAreRefused() {
        // A refused attempt leaves its idempotency key free.
        assertTrue(repo.book(n = 2, clientFare = 1.0, idempotencyKey = "K-1").isFailure)
        val first = repo.book(idempotencyKey = "K-1").getOrThrow()

        // The key is trimmed before matching, and the refusal names the order already made with
        // it.
        val sameKey = repo.book(n = 1, idempotencyKey = " K-1 ")
        // The same booking sent again without a key is also refused as a repeat.
        val sameOrder = repo.book()

        assertTrue(sameKey.exceptionOrNull()!!.message!!.contains(first.orderId))
        assertTrue(sameOrder.exceptionOrNull()!!.message!!.contains(first.orderId))
        assertEquals(1, repo.orders.value.count { it.customerId == "CUST-1002" })
    }

    @Test
    fun pickupOtpMustMatchAndComeFromTheAssignedRider() {
        val order = repo.acceptedOrder()

        assertTrue(repo.verifyPickupOtpByRider(order.orderId, wrong(order.pickupOtp), "RIDER-101").isFailure)
        // The right OTP from a rider who is not assigned fails with a SecurityException, unlike a
        // wrong OTP, which fails plainly.
        assertTrue(repo.verifyPickupOtpByRider(order.orderId, order.pickupOtp, "RIDER-102").exceptionOrNull() is SecurityException)
        assertEquals(OrderStatus.RIDER_ASSIGNED, repo.order(order.orderId).orderStatus)

        // Spaces around the OTP are ignored.
        val picked = repo.verifyPickupOtpByRider(order.orderId, " ${order.pickupOtp} ", "RIDER-101").getOrThrow()

        assertEquals(OrderStatus.IN_TRANSIT, picked.orderStatus)
        // Once the order is IN_TRANSIT, the pickup OTP cannot be used again.
        assertTrue(repo.verifyPickupOtpByRider(order.orderId, order.pickupOtp, "RIDER-101").isFailure)
        // A parcel already on its way cannot be rejected (cancelled) by the rider.
        assertTrue(repo.rejectOrderByRider(order.orderId, repo.rider("RIDER-101"), "Too far").isFailure)
        assertEquals(OrderStatus.IN_TRANSIT, repo.order(order.orderId).orderStatus)
    }

    @Test
    fun aProofWithAWrongOtpIsRefusedAndNotKept() = runBlocking {
        val order = repo.acceptedOrder()
        // RiderRepository works on top of this repo, so its proof calls go through the same OTP
        // checks.
        val riderRepository = RiderRepository(repo)
        val svg = "<svg><path d=\"M0 0 L9 9\"/></svg>"

        val pickup = riderRepository.completePickupWithProof(
            order.orderId, "RIDER-101", "Test Rider", wrong(order.pickupOtp), "file://pickup.jpg",
            senderName = "Sender", senderSignatureSvg = svg
        )
        // With a wrong OTP the pickup fails, and no pickup proof is kept in OrderProofRegistry.
        assertTrue(pickup.isFailure)
        assertNull(OrderProofRegistry.getPickupProof(order.orderId))

        repo.verifyPickupOtpByRider(order.orderId, order.pickupOtp, "RIDER-101").getOrThrow()
        val delivery = riderRepository.completeDeliveryWithProof(
            order.orderId, "RIDER-101", "Test Rider", wrong(order.deliveryOtp), "file://drop.jpg",
            recipientName = "Receiver", recipientSignatureSvg = svg
        )
        assertTrue(delivery.isFailure)
        // The delivery side behaves the same way: a wrong OTP stores no delivery proof.
        assertNull(OrderProofRegistry.getDeliveryProof(order.orderId))
    }

    @Test
    fun deliveryOtpSettlesACashOrderIntoRiderDebtAndTheCompanyLedger() {
        val order = repo.acceptedOrder()
        // The delivery OTP is refused before pickup has been verified.
        assertTrue(repo.verifyDeliveryOtpByRider(order.orderId, order.deliveryOtp, "RIDER-101").isFailure)
        repo.verifyPickupOtpByRider(order.orderId, order.pickupOtp, "RIDER-101").getOrThrow()
        assertTrue(repo.verifyDeliveryOtpByRider(order.orderId, wrong(order.deliveryOtp), "RIDER-101").isFailure)
        val debtBefore = paise(repo.rider("RIDER-101").commissionDebtInr)
        val receivableBefore = repo.companyWalletSummary.value.outstandingRiderCommissionReceivablePaise
        val commission = paise(order.platformCommission)

        val delivered = repo.verifyDeliveryOtpByRider(order.orderId, order.deliveryOtp, "RIDER-101").getOrThrow()

        assertEquals(OrderStatus.DELIVERED, delivered.orderStatus)
        val rider = repo.rider("RIDER-101")
        // As a cash order, the platform's commission is added to the rider's debt rather than
        // taken from a wallet.
        assertEquals(debtBefore + commission, paise(rider.commissionDebtInr))
        assertEquals(1, rider.completedOrdersToday)
        // The company records the same commission as a receivable from the rider and as the newest
        // ledger entry.
        assertEquals(receivableBefore + commission, repo.companyWalletSummary.value.outstandingRiderCommissionReceivablePaise)
        val entry = repo.companyLedgerEntries.value.first()
        assertEquals(CompanyLedgerEntryType.RIDER_COMMISSION_RECEIVABLE, entry.type)
        assertEquals(commission, entry.amountPaise)
        assertEquals(order.orderId, entry.orderId)
        // The customer's newest wallet transaction is a debit of the order's full total.
        val debit = repo.getTransactionsForAccount("CUST-1002", WalletAccountRole.CUSTOMER).first()
        assertEquals(WalletTransactionType.ORDER_PAYMENT_DEBIT, debit.type)
        assertEquals(paise(order.totalAmount), debit.amountPaise)
    }

    @Test
    fun aFareChangedAfterBookingBlocksTheSettlement() {
        val order = repo.acceptedOrder().let { repo.verifyPickupOtpByRider(it.orderId, it.pickupOtp, "RIDER-101").getOrThrow() }
        val orders = repo.privateFlow<List<CustomerOrder>>("_orders")
        // The stored order's riderEarning is changed behind the repository so that it no longer
        // matches the fare.
        orders.value = orders.value.map { if (it.orderId == order.orderId) it.copy(riderEarning = "₹999.00") else it }
        val walletBefore = repo.rider("RIDER-101").walletBalanceInr

        val result = repo.verifyDeliveryOtpByRider(order.orderId, order.deliveryOtp, "RIDER-101")

        assertTrue(result.isFailure)
        // The failed settlement leaves the order IN_TRANSIT and the rider's wallet unchanged.
        assertEquals(OrderStatus.IN_TRANSIT, repo.order(order.orderId).orderStatus)
        assertEquals(walletBefore, repo.rider("RIDER-101").walletBalanceInr, 0.0)
    }
}
