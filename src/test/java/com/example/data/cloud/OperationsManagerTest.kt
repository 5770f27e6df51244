/*
 * Exercises QuickDeliveryOperationsManager through its public calls and reads the results back
 * from its StateFlow lists and maps. Most tests first pass an input that should be refused,
 * expecting null or a failed Result. They then pass a good input and compare the returned record
 * with the copy held in the list. Wallet bonus checks compare against a value read just before the
 * call, because that balance carries over between tests. The wait-timer test builds its order with
 * the repository helpers freshRepository and acceptedOrder.
 */
package com.example.data.cloud

import com.example.data.model.AddressDetails
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.model.PackageDetails
import com.example.data.model.VehicleType
import com.example.data.repository.acceptedOrder
import com.example.data.repository.freshRepository
import com.example.data.repository.order
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The lists QuickDeliveryOperationsManager keeps for the admin, rider and customer screens, and their export/merge.
 * The manager is a process-wide object without a reset, so each test works on its own ids and reads deltas.
 */
@RunWith(RobolectricTestRunner::class)
class OperationsManagerTest {

    private val ops = QuickDeliveryOperationsManager
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun couponsAreClampedFoundAndSwitchedOff() {
        // The code "x!" is expected to be refused, so nothing is stored and null comes back.
        assertNull(ops.upsertPromoCouponFromAdmin(context, "x!", 10, 50, 0, "", true))

        // Every input overshoots: the code has spaces and a hyphen, and the test passes 80%, a
        // 1000 cap and a 500 flat discount.
        val coupon = ops.upsertPromoCouponFromAdmin(context, " fest-50 ", 80, 1000, 500, "", true)!!

        // The code comes back trimmed, upper-cased and without the hyphen, so " fest-50 " is
        // stored as FEST50.
        assertEquals("FEST50", coupon.code)
        // The 80% is clamped to 50, the cap of 1000 to 500 and the flat discount of 500 to 200.
        assertEquals(50, coupon.discountPercent)
        assertEquals(500, coupon.maxDiscountInr)
        assertEquals(200, coupon.flatDiscountInr)
        assertEquals(coupon, ops.findActiveCoupon("FEST50"))
        // Lookup cleans the query the same way, so the raw admin spelling still finds the coupon.
        assertEquals(coupon, ops.findActiveCoupon(" fest-50 "))
        // Toggling switches the coupon off, after which findActiveCoupon returns null for it.
        ops.togglePromoCouponStatus(context, "FEST50")
        assertNull(ops.findActiveCoupon("FEST50"))
    }

    @Test
    fun aWithdrawalIsRequestedAndPaidByTheAdmin() {
        // The 49.0 request is refused with null, while the 500.0 request below is accepted.
        assertNull(ops.submitRiderWithdrawalRequest(context, "RIDER-101", "Test Rider A", "9000000003", 49.0, "rider.a@okaxis"))

        // The mode is given in lower case and the UPI destination is padded, so the test can check
        // that both are normalised.
        val request = ops.submitRiderWithdrawalRequest(context, "RIDER-101", "Test Rider A", "9000000003", 500.0, " rider.a@okaxis ", "weekly_auto")!!
        // No note is passed, so the admin note falls back to the default text checked below.
        ops.updateWithdrawalStatusByAdmin(context, request.requestId, WithdrawalStatus.PAID)

        // request is the copy returned before payment; the paid state is read back from the list.
        assertEquals("WEEKLY_AUTO", request.payoutMode)
        assertEquals("rider.a@okaxis", request.payoutDestination)
        val paid = ops.withdrawalRequests.value.first { it.requestId == request.requestId }
        assertEquals(WithdrawalStatus.PAID, paid.status)
        assertEquals("Transferred via Bank/UPI", paid.adminNote)
    }

    @Test
    fun aSupportTicketIsFiledAndResolved() {
        // A message of only spaces is refused even though every other field is filled.
        assertNull(ops.submitSupportTicket(context, "CUSTOMER", "Ticket Customer", "9812300001", "QD-5001", "Payment", "  "))

        // An empty category is replaced with "Order Support" and the message is trimmed.
        val ticket = ops.submitSupportTicket(context, "CUSTOMER", "Ticket Customer", "9812300001", "QD-5001", "", " Charged twice ")!!
        // An empty reply is replaced with a stock admin reply.
        ops.resolveSupportTicketByAdmin(context, ticket.ticketId, "")

        assertEquals("Order Support", ticket.category)
        assertEquals("Charged twice", ticket.message)
        val resolved = ops.supportTickets.value.first { it.ticketId == ticket.ticketId }
        assertTrue(resolved.isResolved)
        assertEquals("Resolved by Admin Support Team", resolved.adminReply)
    }

    @Test
    fun codSettlementIsBookedForTheRider() {
        // A zero amount is refused, so settling nothing books no record.
        assertNull(ops.markCodSettledByAdmin(context, "RIDER-COD-1", "Cash Rider", "9812300002", 0.0, "UTR1"))

        val record = ops.markCodSettledByAdmin(context, "RIDER-COD-1", "Cash Rider", "9812300002", 350.0, " UTR-8841 ")!!
        // A second rider's settlement shows that settledCodAmountForRider sums only the named
        // rider's records: 350, not 440.
        ops.markCodSettledByAdmin(context, "RIDER-COD-2", "Other Rider", "9812300003", 90.0, "")

        assertEquals("UTR-8841", record.referenceUtr)
        assertEquals(record, ops.codSettlements.value.first { it.settlementId == record.settlementId && it.riderId == "RIDER-COD-1" })
        assertEquals(350.0, ops.settledCodAmountForRider("RIDER-COD-1"), 0.0)
    }

    @Test
    fun aDisputeRefundCreditsTheActiveCustomerOnce() {
        // Sets the account whose wallet bonus receives refunds; the dispute below writes the same
        // number as "+91 98123 00004" and is still expected to credit it.
        ops.setActiveCustomerAccount(context, "9812300004", "")
        // The bonus persists across tests, so the check is relative to this value.
        val bonusBefore = ops.customerWalletBonusInr.value
        assertNull(ops.submitOrderDispute(context, "QD-5002", "9812300004", "Dispute Customer", " "))
        val dispute = ops.submitOrderDispute(context, "QD-5002", "+91 98123 00004", "Dispute Customer", "Parcel damaged")!!
        assertEquals(DisputeStatus.OPEN, dispute.status)

        val refunded = ops.processDisputeRefundByAdmin(context, dispute.disputeId, true, 120.0, "")!!
        // A second approval of the same dispute must not credit again; the final assert expects
        // exactly one credit of 120.
        ops.processDisputeRefundByAdmin(context, dispute.disputeId, true, 120.0, "Again")

        assertEquals(DisputeStatus.REFUNDED, refunded.status)
        assertEquals(120.0, refunded.refundAmountInr, 0.0)
        assertEquals(bonusBefore + 120, ops.customerWalletBonusInr.value)
    }

    @Test
    fun documentExpiriesAreGradedStoredAndAlerted() {
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Builds a yyyy-MM-dd date the given number of days from now.
        fun inDays(days: Int) = dayFormat.format(Date(System.currentTimeMillis() + days * 86_400_000L))
        // Two days past is EXPIRED, three days ahead EXPIRING_SOON and sixty days ahead VALID. A
        // dd-MM-yyyy string does not parse and grades as NOT_SET.
        assertEquals(DocExpirySeverity.EXPIRED, ops.computeDocExpirySeverity(inDays(-2)))
        assertEquals(DocExpirySeverity.EXPIRING_SOON, ops.computeDocExpirySeverity(inDays(3)))
        assertEquals(DocExpirySeverity.VALID, ops.computeDocExpirySeverity(inDays(60)))
        assertEquals(DocExpirySeverity.NOT_SET, ops.computeDocExpirySeverity("31-12-2030"))

        val record = ops.upsertRiderDocExpiry(context, "RIDER-DOC-1", "Doc Rider", inDays(-2), inDays(3), inDays(60), true)
        // The alert returns the stored record with an "Alerted" label and replaces the rider's map
        // entry.
        val alerted = ops.sendDocExpiryAlertByAdmin(context, "RIDER-DOC-1", "Doc Rider")

        assertEquals(inDays(-2), alerted.dlExpiry)
        assertTrue(alerted.alertSentAtLabel.startsWith("Alerted"))
        assertEquals(alerted, ops.riderDocExpiries.value["RIDER-DOC-1"])
        assertTrue(record.autoHoldOnExpired)
    }

    @Test
    fun aReferralCodeIsRedeemedOnce() {
        // From "Asha" and "98123 00005" the code is QD, then the first three letters upper-cased,
        // then the last four digits: QDASH0005.
        val own = ops.buildPersonalReferralCode("Asha", "98123 00005")
        assertEquals("QDASH0005", own)
        // Claiming one's own code fails even in lower case, and the short code QD1 fails as well.
        assertTrue(ops.claimReferralBonus(context, own.lowercase(), own).isFailure)
        assertTrue(ops.claimReferralBonus(context, "QD1", own).isFailure)
        val bonusBefore = ops.customerWalletBonusInr.value

        // A friend's code in lower case with a hyphen is accepted, matching QDRAV7777.
        val bonus = ops.claimReferralBonus(context, "qdrav-7777", own).getOrThrow()

        // The credited amount is the remote flag's referral bonus clamped to 10..500.
        assertEquals(ops.remoteFeatureFlags.value.referralBonusInr.coerceIn(10, 500), bonus)
        assertEquals(bonusBefore + bonus, ops.customerWalletBonusInr.value)
        // Both a repeat of the same code and a different code fail, so a customer redeems only
        // once.
        assertTrue(ops.claimReferralBonus(context, "QDRAV7777", own).isFailure)
        assertTrue(ops.claimReferralBonus(context, "QDMEE1234", own).isFailure)
        assertEquals(bonusBefore + bonus, ops.customerWalletBonusInr.value)
    }

    @Test
    fun theWaitTimerStartsOnceAtPickupAndBillsOvertimeByTheMinute() {
        val repo = freshRepository()
        val order = repo.acceptedOrder()

        // Starting the timer moves the accepted order to ARRIVED_AT_PICKUP and returns the start
        // time in epoch milliseconds.
        val started = ops.startWaitTimerAtPickup(context, repo, order.orderId)

        assertEquals(OrderStatus.ARRIVED_AT_PICKUP, repo.order(order.orderId).orderStatus)
        // A second start returns the first timestamp, so the clock does not restart.
        assertEquals(started, ops.startWaitTimerAtPickup(context, repo, order.orderId))
        val flags = AdminRemoteFeatureFlags(freeWaitMinutes = 5, waitFeePerMinuteInr = 5)
        // At 4 minutes the order is still inside the 5 free minutes, so the fee is 0.
        assertEquals(0, ops.computeWaitFeeInfo(order.orderId, flags, started + 4 * 60_000L)!!.waitFeeInr)
        // At 7 min 10 s, 2 min 10 s lie past the free 5 minutes. The partial minute is billed
        // whole, giving 3 overtime minutes at 5 each, which is 15.
        val late = ops.computeWaitFeeInfo(order.orderId, flags, started + (7 * 60 + 10) * 1000L)!!
        assertEquals(3, late.overtimeMinutes)
        assertEquals(15, late.waitFeeInr)
        // After clearing, computeWaitFeeInfo returns null; here it is called without an explicit
        // time.
        ops.clearWaitTimerForOrder(context, order.orderId)
        assertNull(ops.computeWaitFeeInfo(order.orderId, flags))
    }

    @Test
    fun theTimelineMergesStoredEventsWithTheOrderTrail() {
        // The order exists only in memory; the combined timeline derives its booking and
        // assignment entries from the order's fields.
        val order = CustomerOrder(
            orderId = "QD-TL-1",
            customerName = "Timeline Customer",
            pickupAddress = AddressDetails("Indiranagar"),
            dropAddress = AddressDetails("Koramangala"),
            packageDetails = PackageDetails(),
            vehicleType = VehicleType.BIKE,
            orderStatus = OrderStatus.RIDER_ASSIGNED,
            totalAmount = "₹147.00",
            platformCommission = "₹28.00 (20%)",
            riderEarning = "₹112.00",
            assignedRiderId = "RIDER-101",
            assignedRiderName = "Test Rider A"
        )

        ops.recordOrderTimelineEvent(context, order.orderId, "Rider called customer", "No answer", "RIDER")
        // This call repeats the order and title of the previous one with different details, and
        // only one stored event results.
        ops.recordOrderTimelineEvent(context, order.orderId, "Rider called customer", "Repeat tap", "RIDER")
        // Stored events follow the entries drawn from the order itself.
        val timeline = ops.buildCombinedTimelineForOrder(order)

        assertEquals(1, ops.timelineEventsByOrder.value[order.orderId]!!.size)
        // The booking title carries a payment label; the order sets no payment field, so this is
        // the label its defaults produce.
        assertEquals(
            listOf("Order Booked (Cash (Pay Rider))", "Rider Assigned: Test Rider A", "Rider called customer"),
            timeline.map { it.title }
        )
    }

    @Test
    fun aB2bAccountIsApprovedChargedWithinItsLimitAndSettled() {
        // The GSTIN is given in lower case and comes back upper-cased, and a new account waits for
        // approval.
        val account = ops.registerOrUpdateB2bDukaanRequest(context, "Sri Balaji Stores", "Ravi", "98123 00006", "29abcde1234f1z5", "MG Road")
        assertEquals(B2bDukaanStatus.PENDING_ADMIN_APPROVAL, account.status)
        assertEquals("29ABCDE1234F1Z5", account.gstin)
        // A pending account cannot be charged.
        assertTrue(ops.chargeOrderToB2bPostpaid(context, account.accountId, 500.0).isFailure)

        ops.approveOrManageB2bAccountByAdmin(context, account.accountId, B2bDukaanStatus.APPROVED, 1000)!!
        val charged = ops.chargeOrderToB2bPostpaid(context, account.accountId, 600.0).getOrThrow()

        assertEquals(600.0, charged.usedCreditInr, 0.0)
        assertEquals(1, charged.totalBilledOrders)
        // 600 already used plus 500 is 1100, above the 1000 limit, so this charge fails.
        assertTrue(ops.chargeOrderToB2bPostpaid(context, account.accountId, 500.0).isFailure)
        // Re-approving with settleMonthlyBill clears the used credit to 0 and stamps a "Paid"
        // label.
        val settled = ops.approveOrManageB2bAccountByAdmin(context, account.accountId, B2bDukaanStatus.APPROVED, 1000, settleMonthlyBill = true)!!
        assertEquals(0.0, settled.usedCreditInr, 0.0)
        assertTrue(settled.lastSettledLabel.startsWith("Paid"))
    }

    @Test
    fun exportCarriesTheListsAndMergeKeepsTheNewestCopy() {
        val ticket = ops.submitSupportTicket(context, "CUSTOMER", "Merge Customer", "9812300007", "QD-5003", "Payment", "Refund pending")!!
        // The export is a JSONObject keyed by list name; the test searches only supportTickets for
        // the new ticket.
        val exported = ops.exportOpsPayloadJson().getJSONArray("supportTickets")
        assertTrue((0 until exported.length()).any { exported.getJSONObject(it).getString("ticketId") == ticket.ticketId })

        // A copy stamped one second later, as if resolved on another phone.
        val resolvedElsewhere = ticket.copy(isResolved = true, adminReply = "Refunded", updatedAtEpochMs = ticket.updatedAtEpochMs + 1_000)
        // The newer copy merges first and the older original second; the newer updatedAtEpochMs
        // must win both times.
        ops.mergeFromServerPayload(context, JSONObject().put("supportTickets", JSONArray().put(resolvedElsewhere.toJson())))
        ops.mergeFromServerPayload(context, JSONObject().put("supportTickets", JSONArray().put(ticket.toJson())))

        val merged = ops.supportTickets.value.first { it.ticketId == ticket.ticketId }
        assertTrue(merged.isResolved)
        assertEquals("Refunded", merged.adminReply)
        // Merging by ticketId replaces the entry, so the list holds only one copy.
        assertFalse(ops.supportTickets.value.count { it.ticketId == ticket.ticketId } > 1)
    }
}
