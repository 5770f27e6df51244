/*
 * Calls the repository's admin operations with an admin preview token issued in setUp, and checks
 * each result against the state flows the console reads. The tests cover pricing and surge
 * changes, automation settings, rider KYC, customer suspension, complaints, manual ledger entries
 * and the bank settlement sweep. Pricing results are traced through a new booking's total in
 * paise. Money results are traced through companyWalletSummary and the ledger lists.
 */
package com.example.data.repository

import com.example.data.model.CompanyLedgerEntryType
import com.example.data.model.ComplaintResolutionStatus
import com.example.data.model.OrderStatus
import com.example.data.model.PaymentComplaint
import com.example.data.model.RiderVerificationStatus
import com.example.data.model.SecurityThreatType
import com.example.data.model.SurgePreset
import com.example.data.model.WorkModeRuleConfig
import com.example.security.AntiAbuseSecurityEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin console's repository calls: pricing, automation, moderation and company money. */
@RunWith(RobolectricTestRunner::class)
class AdminConsoleTest {

    private lateinit var repo: SharedOrderRepository
    private lateinit var admin: String

    @Before
    fun setUp() {
        repo = freshRepository()
        // Every admin call in these tests is authorised with this token.
        admin = repo.issueAdminPreviewSessionToken()
    }

    @Test
    fun aRiderTokenCannotChangeTheConsole() = runBlocking {
        // The same call with a rider's token instead of the admin token is refused.
        val result = repo.updatePricingConfig(repo.pricingConfig.value.copy(bikeRatePerKm = 90.0), repo.issueRiderSessionToken("RIDER-101"))

        assertTrue(result.exceptionOrNull() is SecurityException)
        // The refused update leaves the config at version 1 and records a role violation in the
        // security engine.
        assertEquals(1, repo.pricingConfig.value.configVersion)
        assertEquals(SecurityThreatType.ROLE_PERMISSION_VIOLATION, AntiAbuseSecurityEngine.getThreatEvents().first().threatType)
    }

    @Test
    fun pricingUpdateRepricesNewBookingsOnly() = runBlocking {
        val old = repo.book().getOrThrow()

        val saved = repo.updatePricingConfig(repo.pricingConfig.value.copy(bikeRatePerKm = 20.0), admin).getOrThrow()

        assertEquals(2, saved.configVersion)
        assertEquals(saved, repo.pricingConfig.value)
        // Each saved config bumps configVersion and is listed first in the version history.
        assertEquals(2, repo.getPricingVersionHistory().first().version)
        // Calling book() again would be refused as a repeat of the first order, so this booking
        // passes n = 1 to differ.
        val next = repo.book(n = 1).getOrThrow()
        val base = Math.round((35.0 + 40.0 + next.distanceKm * 20.0) * 100)
        // GST is rounded on the base in paise. For 2.0 km the base is (35 + 40 + 40) × 100 = 11500
        // paise, the GST is 575, and the total is 12075.
        assertEquals(base + Math.round(base * 0.05), paise(next.totalAmount))
        assertEquals(2, next.pricingConfigVersion)
        // The order booked before the change keeps the total it was quoted.
        assertEquals(old.totalAmount, repo.order(old.orderId).totalAmount)
    }

    @Test
    fun surgePresetRaisesTheKmRateOfNewBookings() = runBlocking {
        val saved = repo.applySurgePresetAdmin(SurgePreset.HIGH_DEMAND, admin).getOrThrow()
        assertEquals(1.5, saved.surgeMultiplier, 0.0)
        assertEquals(SurgePreset.HIGH_DEMAND.label, saved.surgePresetName)

        val order = repo.book().getOrThrow()

        // Base 35 and 40 for the first kilo stay; only the 13/km rate takes the surge. Plus 5% GST.
        val base = Math.round((35.0 + 40.0 + order.distanceKm * 13.0 * 1.5) * 100)
        // For 2.0 km at the surged rate the base is (35 + 40 + 39) × 100 = 11400 paise, and with
        // 570 GST the total is 11970.
        assertEquals(base + Math.round(base * 0.05), paise(order.totalAmount))
    }

    @Test
    fun automationConfigIsClampedAndCanAssignWithoutConsent() = runBlocking {
        val saved = repo.updateAdminAutomationConfig(
            repo.automationConfig.value.copy(
                autoAssignWithoutRiderConsent = true,
                serviceRadiusKm = 250.0,
                workModeRules = WorkModeRuleConfig(fullTimeMaxDailyOrders = 0)
            ),
            admin
        ).getOrThrow()
        // The admin values are clamped when saved: a radius of 250 km is stored as 100, and a
        // daily cap of 0 is raised to 1.
        assertEquals(100.0, saved.serviceRadiusKm, 0.0)
        assertEquals(1, saved.workModeRules.fullTimeMaxDailyOrders)
        assertEquals(saved, repo.automationConfig.value)

        val order = repo.book().getOrThrow()

        // With autoAssignWithoutRiderConsent on, the booking comes back already assigned instead
        // of SEARCHING_RIDER.
        assertEquals(OrderStatus.RIDER_ASSIGNED, order.orderStatus)
        assertEquals("RIDER-101", order.assignedRiderId)
    }

    @Test
    fun kycDecisionLetsAPendingRiderStartAShift() = runBlocking {
        assertTrue(repo.startOrResumeRiderShift("RIDER-102").isFailure)
        // "APPROVE" is not accepted as a verification status, and the rider still cannot start a
        // shift after it.
        assertTrue(repo.decideRiderKycAdmin("RIDER-102", "APPROVE", "ACTIVE", "", admin).isFailure)
        assertTrue(repo.startOrResumeRiderShift("RIDER-102").isFailure)

        val decided = repo.decideRiderKycAdmin("RIDER-102", "VERIFIED", "ACTIVE", "Documents clear", admin).getOrThrow()

        assertEquals(RiderVerificationStatus.VERIFIED, decided.verificationStatus)
        assertEquals("Documents clear", repo.rider("RIDER-102").adminApprovalNote)
        assertTrue(repo.startOrResumeRiderShift("RIDER-102").getOrThrow().isOnline)
        // A decision for an unknown rider id fails.
        assertTrue(repo.decideRiderKycAdmin("RIDER-999", "VERIFIED", "ACTIVE", "", admin).isFailure)
    }

    @Test
    fun aSuspendedCustomerCannotBookUntilTheSuspensionIsLifted() = runBlocking {
        val suspended = repo.moderateCustomerAdmin("CUST-1002", true, "Repeated no-shows", resetPenalty = true, adminToken = admin).getOrThrow()
        // resetPenalty clears the customer's penalty at the same time as the suspension.
        assertEquals(0.0, suspended.penaltyAmountInr, 0.0)

        // The booking refused during the suspension quotes the admin's reason.
        assertTrue(repo.book().exceptionOrNull()!!.message!!.contains("Repeated no-shows"))

        val lifted = repo.moderateCustomerAdmin("CUST-1002", false, "ignored", resetPenalty = false, adminToken = admin).getOrThrow()
        // Lifting a suspension clears the reason; the text passed with the lift is not kept.
        assertNull(lifted.suspensionReason)
        assertTrue(repo.book().isSuccess)
    }

    @Test
    fun complaintResolutionUpdatesTheComplaint() = runBlocking {
        // No app code files complaints yet: the test places one where the console reads them.
        repo.privateFlow<List<PaymentComplaint>>("_complaints").value = listOf(PaymentComplaint("CMP-1", "QD-7001", "CUST-1001"))

        val resolved = repo.resolveComplaintAdmin("CMP-1", ComplaintResolutionStatus.RESOLVED, "Refund issued", admin).getOrThrow()

        assertEquals(ComplaintResolutionStatus.RESOLVED, resolved.status)
        assertEquals("Refund issued", resolved.adminActionNote)
        assertEquals(listOf(resolved), repo.fetchAdminComplaints(admin).getOrThrow())
        assertTrue(repo.resolveComplaintAdmin("CMP-404", ComplaintResolutionStatus.RESOLVED, "", admin).isFailure)
    }

    @Test
    fun manualLedgerAdjustmentNeedsAReasonAndMovesAvailableFunds() = runBlocking {
        val before = repo.companyWalletSummary.value
        // A two-letter reason is refused.
        assertTrue(repo.recordAdminManualLedgerAdjustment(50.0, true, " ab ", admin).isFailure)
        // An amount smaller than one paisa is refused.
        assertTrue(repo.recordAdminManualLedgerAdjustment(0.001, true, "Bank interest", admin).isFailure)

        val credit = repo.recordAdminManualLedgerAdjustment(120.50, true, " Bank interest ", admin).getOrThrow()
        repo.recordAdminManualLedgerAdjustment(20.50, false, "Courier refund", admin).getOrThrow()

        assertEquals(CompanyLedgerEntryType.MANUAL_ADMIN_ADJUSTMENT, credit.type)
        // 120.50 rupees is stored as 12050 paise, and the reason is trimmed into the subtitle.
        assertEquals(12_050L, credit.amountPaise)
        assertEquals("Audit Reason: Bank interest", credit.subtitle)
        val after = repo.companyWalletSummary.value
        // The net effect is a credit of 12050 minus a debit of 2050, which is 10000 paise, on both
        // the available funds and the manual adjustments total.
        assertEquals(before.verifiedAvailableFundsPaise + 10_000, after.verifiedAvailableFundsPaise)
        assertEquals(before.totalManualAdjustmentsPaise + 10_000, after.totalManualAdjustmentsPaise)
    }

    @Test
    fun pendingGatewayFundsSettleToTheBankOnce() = runBlocking {
        val before = repo.companyWalletSummary.value

        // The whole pending gateway balance is swept into one settlement record.
        val record = repo.settlePendingGatewayFundsToBankAdmin(admin, "Daily sweep").getOrThrow()

        assertEquals(before.pendingGatewaySettlementPaise, record.netSettledToBankPaise)
        val after = repo.companyWalletSummary.value
        assertEquals(0L, after.pendingGatewaySettlementPaise)
        assertEquals(before.settledInBankPaise + record.netSettledToBankPaise, after.settledInBankPaise)
        assertEquals(record, repo.companySettlements.value.first())
        val entry = repo.companyLedgerEntries.value.first()
        assertEquals(CompanyLedgerEntryType.BANK_SETTLEMENT_PAYOUT, entry.type)
        // The ledger's payout entry carries the same UTR as the settlement record.
        assertEquals(record.utrNumber, entry.bankSettlementUtr)
        // A second sweep right after the first is refused.
        assertTrue(repo.settlePendingGatewayFundsToBankAdmin(admin, "Again").isFailure)
    }
}
