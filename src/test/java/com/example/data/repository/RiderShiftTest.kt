/*
 * Runs the shared repository's rider shift calls against the seeded rider RIDER-101 and checks the
 * profile each call leaves behind. Each test starts from freshRepository, so riders, orders and
 * the automation config begin at their seeds. The tests cover going off and on duty, matching
 * while off duty, the lock during an active delivery, and who may change the work mode.
 */
package com.example.data.repository

import com.example.data.model.RiderShiftStatus
import com.example.data.model.RiderWorkMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rider shift, work mode and the online toggle. */
@RunWith(RobolectricTestRunner::class)
class RiderShiftTest {

    private lateinit var repo: SharedOrderRepository

    /**
     * The repository is one instance per process, so without this reset a shift ended or a policy
     * changed in one test would carry into the next.
     */
    @Before
    fun setUp() {
        repo = freshRepository()
    }

    @Test
    fun riderEndsTheShiftStartsPartTimeAndTogglesOnline() {
        val home = repo.goToHomeEndShift("RIDER-101").getOrThrow()
        assertFalse(home.isOnline)
        assertEquals(RiderShiftStatus.ENDED_AT_HOME, home.shiftStatus)
        assertNotNull(home.lastShiftEndedAt)

        val back = repo.startOrResumeRiderShift("RIDER-101", RiderWorkMode.PART_TIME).getOrThrow()
        assertTrue(back.isOnline)
        assertEquals(RiderWorkMode.PART_TIME, back.workMode)
        assertEquals(RiderShiftStatus.ON_ACTIVE_SHIFT, back.shiftStatus)

        // Each toggle flips isOnline, so two calls bring the rider back online.
        repo.toggleRiderOnline("RIDER-101").getOrThrow()
        assertFalse(repo.rider("RIDER-101").isOnline)
        repo.toggleRiderOnline("RIDER-101").getOrThrow()
        assertTrue(repo.rider("RIDER-101").isOnline)
    }

    @Test
    fun anOffDutyRiderIsNeitherMatchedNorAllowedToAccept() {
        // Ending the shift first leaves RIDER-101 offline when the booking is placed, so neither
        // matching nor a direct accept may pick it.
        repo.goToHomeEndShift("RIDER-101").getOrThrow()

        val order = repo.book().getOrThrow()

        assertNull(order.candidateRiderId)
        assertTrue(repo.acceptOrderByRider(order.orderId, repo.rider("RIDER-101")).isFailure)
    }

    @Test
    fun shiftAndModeStayDuringAnActiveDelivery() {
        // RIDER-101 now holds an active delivery from booking drop 0.
        repo.acceptedOrder()

        assertTrue(repo.goToHomeEndShift("RIDER-101").isFailure)
        assertTrue(repo.updateRiderWorkMode("RIDER-101", RiderWorkMode.PART_TIME).isFailure)

        val rider = repo.rider("RIDER-101")
        assertTrue(rider.isOnline)
        assertEquals(RiderWorkMode.FULL_TIME, rider.workMode)
    }

    @Test
    fun workModeChangesFollowTheAdminPolicyAndNeedARiderSession() = runBlocking {
        val customerToken = repo.issueCustomerSessionToken("CUST-1002")
        // A customer token and another rider's token are each refused with a SecurityException;
        // RIDER-101's own token is accepted.
        assertTrue(repo.updateRiderWorkMode("RIDER-101", RiderWorkMode.PART_TIME, customerToken).exceptionOrNull() is SecurityException)
        assertTrue(repo.updateRiderWorkMode("RIDER-101", RiderWorkMode.PART_TIME, repo.issueRiderSessionToken("RIDER-102")).exceptionOrNull() is SecurityException)
        val riderToken = repo.issueRiderSessionToken("RIDER-101")
        assertEquals(RiderWorkMode.PART_TIME, repo.updateRiderWorkMode("RIDER-101", RiderWorkMode.PART_TIME, riderToken).getOrThrow().workMode)

        val config = repo.automationConfig.value
        repo.updateAdminAutomationConfig(
            config.copy(workModeRules = config.workModeRules.copy(allowModeChangeWhileOnline = false)),
            repo.issueAdminPreviewSessionToken()
        ).getOrThrow()

        // With allowModeChangeWhileOnline off, this fails while RIDER-101 is online and succeeds
        // once the ended shift takes it offline.
        assertTrue(repo.updateRiderWorkMode("RIDER-101", RiderWorkMode.FULL_TIME).isFailure)
        repo.goToHomeEndShift("RIDER-101").getOrThrow()
        assertEquals(RiderWorkMode.FULL_TIME, repo.updateRiderWorkMode("RIDER-101", RiderWorkMode.FULL_TIME).getOrThrow().workMode)
    }
}
