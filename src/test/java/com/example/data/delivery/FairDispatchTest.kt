/*
 * Exercises the fair assignment engine on the five-rider fleet that freshFleet seeds before each
 * test. Each booking starts at the pickup where RIDER-101 stands. In offer-only mode the engine
 * holds an offer in activeOffersByOrder while the order stays SEARCHING_RIDER; a claim, a
 * rejection or a timeout then resolves or moves that offer. Direct mode assigns at once. There,
 * the fair count per rider lets a nearer rider be passed over, and a trigger id makes repeated
 * calls harmless.
 */
package com.example.data.delivery

import com.example.data.model.OrderStatus
import com.example.data.model.VehicleType
import com.example.data.repository.SharedOrderRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Fair dispatch through AutomatedFairRiderAssignmentEngine: offers, accept, reject, timeout and turns. */
@RunWith(RobolectricTestRunner::class)
class FairDispatchTest {

    private lateinit var repo: SharedOrderRepository

    @Before
    fun setUp() {
        repo = freshFleet()
    }

    @Test
    fun anOfferWaitsForTheRiderWhoThenClaimsTheOrder() {
        val order = repo.book(1).getOrThrow()

        // With offerOnlyWaitForRiderConsent the engine only records an offer, so no rider is bound
        // until a claim arrives.
        val offer = engine.autoDiscoverAndAssignOrder(repo, order.orderId, offerOnlyWaitForRiderConsent = true)

        assertEquals(AssignmentOutcome.OFFERED_TO_RIDER_PENDING_RESPONSE, offer.outcome)
        assertEquals("RIDER-101", engine.activeOffersByOrder.value[order.orderId]?.offeredRiderId)
        assertEquals(OrderStatus.SEARCHING_RIDER, repo.order(order.orderId).orderStatus)

        // The claim turns the pending offer into an assignment and clears it from
        // activeOffersByOrder. It also counts a fair turn for the rider.
        engine.claimOrderAtomicallyByRider(repo, order.orderId, "RIDER-101").getOrThrow()

        assertEquals(OrderStatus.RIDER_ASSIGNED, repo.order(order.orderId).orderStatus)
        assertEquals("RIDER-101", repo.order(order.orderId).assignedRiderId)
        assertNull(engine.activeOffersByOrder.value[order.orderId])
        assertEquals(1, engine.getRiderFairAssignedCount("RIDER-101"))
        // Once claimed, the order cannot be claimed again, even by the next rider in the ranking.
        assertTrue(engine.claimOrderAtomicallyByRider(repo, order.orderId, "RIDER-105").isFailure)
    }

    @Test
    fun aRejectionMovesTheOfferToTheNextRider() {
        val order = repo.book(1).getOrThrow()
        engine.autoDiscoverAndAssignOrder(repo, order.orderId, offerOnlyWaitForRiderConsent = true)

        // The rejecting rider's reason is passed along, and the engine offers to the next ranked
        // rider in the same call.
        val next = engine.rejectOrderAndAutoReassignNext(repo, order.orderId, "RIDER-101", "Tyre puncture", offerOnlyWaitForRiderConsent = true)

        // The other bike rider comes before the scooter and cargo riders.
        assertEquals("RIDER-105", next.offeredState?.offeredRiderId)
        val stored = repo.order(order.orderId)
        assertEquals(OrderStatus.SEARCHING_RIDER, stored.orderStatus)
        assertTrue("RIDER-101" in stored.rejectedByRiderIds)
        // The rejecting rider stays in rankedCandidates but is marked ineligible, and the stored
        // order lists it in rejectedByRiderIds.
        assertFalse(next.rankedCandidates.first { it.rider.riderId == "RIDER-101" }.isEligible)
    }

    @Test
    fun anUnansweredOfferTimesOutToTheNextRider() {
        val order = repo.book(1).getOrThrow()
        engine.autoDiscoverAndAssignOrder(repo, order.orderId, offerOnlyWaitForRiderConsent = true)

        // Each timeout adds the current rider to rejectedOrTimedOutRiderIds and offers to the next
        // one, in rank order: 101, then 105, then 102.
        val second = engine.handleOfferTimeoutAndAdvanceNext(repo, order.orderId, offerOnlyWaitForRiderConsent = true)
        val third = engine.handleOfferTimeoutAndAdvanceNext(repo, order.orderId, offerOnlyWaitForRiderConsent = true)

        assertEquals("RIDER-105", second.offeredState?.offeredRiderId)
        assertEquals("RIDER-102", third.offeredState?.offeredRiderId)
        // The list keeps the order in which riders dropped out; the current offer holder is not in
        // it.
        assertEquals(listOf("RIDER-101", "RIDER-105"), third.offeredState?.rejectedOrTimedOutRiderIds)
        assertEquals("RIDER-102", engine.activeOffersByOrder.value[order.orderId]?.offeredRiderId)
    }

    @Test
    fun directAssignmentTakesTurnsAndIgnoresARepeatedTrigger() {
        val first = repo.book(1).getOrThrow()
        // Without the offer-only flag the engine assigns straight away. The trigger id lets a
        // repeat of this call be recognised.
        val assigned = engine.autoDiscoverAndAssignOrder(repo, first.orderId, triggerId = "T-1")
        assertEquals(AssignmentOutcome.ASSIGNED_TO_RIDER, assigned.outcome)
        assertEquals("RIDER-101", assigned.assignedRider?.riderId)
        // The same trigger id on the same order is reported as ignored rather than assigning
        // again.
        assertTrue(engine.autoDiscoverAndAssignOrder(repo, first.orderId, triggerId = "T-1").duplicateTriggerIgnored)
        val accepted = repo.order(first.orderId)
        // The pickup and delivery OTPs complete the first order, so RIDER-101 is free again before
        // the second booking.
        repo.verifyPickupOtpByRider(first.orderId, accepted.pickupOtp, "RIDER-101").getOrThrow()
        repo.verifyDeliveryOtpByRider(first.orderId, accepted.deliveryOtp, "RIDER-101").getOrThrow()

        val second = repo.book(2).getOrThrow()
        val result = engine.autoDiscoverAndAssignOrder(repo, second.orderId)

        // RIDER-101 is free and nearest again, but has had a turn.
        val rider101 = result.rankedCandidates.first { it.rider.riderId == "RIDER-101" }
        assertTrue(rider101.isEligible)
        // With this count RIDER-101 ranks behind RIDER-105 even though it is eligible.
        assertEquals(2, rider101.fairAssignedCount)
        assertEquals("RIDER-105", result.assignedRider?.riderId)
        // The phone's rider stays the one it shows; the order goes to the other rider's view.
        assertEquals("RIDER-101", engine.selectedActiveRiderIdInApp.value)
    }

    @Test
    fun bookingChecksWeightAndVehicleBeforeDispatch() {
        val before = repo.orders.value

        val heavy = repo.book(1, weightKg = "25")
        // The admin policy change here applies to bookings made after it, within this test only,
        // because freshFleet resets the engine state.
        engine.updateLivePricingAndWeightPolicyFromAdmin(repo, scooterEnabled = false)
        val disabled = repo.book(2, vehicle = VehicleType.SCOOTER)

        assertTrue(heavy.exceptionOrNull()!!.message!!.startsWith(AutomatedFairRiderAssignmentEngine.MAX_PARCEL_WEIGHT_ERROR_MESSAGE))
        assertTrue(disabled.isFailure)
        // Both refused bookings leave the order list exactly as it was.
        assertEquals(before, repo.orders.value)
        // 20 kg is accepted while 25 kg is refused.
        assertTrue(repo.book(3, weightKg = "20").isSuccess)
    }

    @Test
    fun anOrderNoRiderCanCarryStaysSearching() {
        // The booking itself succeeds; only dispatch finds no rider for a BIG_TRUCK.
        val order = repo.book(1, vehicle = VehicleType.BIG_TRUCK).getOrThrow()

        val result = engine.autoDiscoverAndAssignOrder(repo, order.orderId)

        // With no eligible rider the order is left in SEARCHING_RIDER and stays unassigned.
        assertEquals(AssignmentOutcome.KEPT_IN_SEARCHING_NO_ELIGIBLE_RIDER, result.outcome)
        assertEquals(OrderStatus.SEARCHING_RIDER, repo.order(order.orderId).orderStatus)
        assertNull(repo.order(order.orderId).assignedRiderId)
    }
}
