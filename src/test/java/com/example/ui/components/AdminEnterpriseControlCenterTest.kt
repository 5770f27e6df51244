/*
 * Renders AdminEnterpriseControlCenter over the shared order repository on a 411 by 891 dp screen
 * and drives each console page by test tags. It then checks the repository and
 * QuickDeliveryOperationsManager state the clicks change. showConsole loads the operations
 * manager, takes the repository singleton and sets content that collects the repository's orders,
 * so order changes re-render the console. open scrolls to a page's navigation entry, clicks it and
 * advances the compose clock. Orders come from placeOrder, and accepting riders come from
 * freeRider, which picks a verified, active rider with no open order and clears its debt.
 */
package com.example.ui.components

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.cloud.RiderApprovalWorkflowStatus
import com.example.data.cloud.RiderRegistrationApprovalManager
import com.example.data.cloud.RiderRegistrationRecord
import com.example.data.cloud.WithdrawalStatus
import com.example.data.cloud.DisputeStatus
import com.example.data.cloud.B2bDukaanStatus
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.AddressDetails
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.model.PackageDetails
import com.example.data.model.RiderProfile
import com.example.data.model.RiderVerificationStatus
import com.example.data.model.VehicleType
import com.example.data.pricing.ServerFareEngine
import com.example.data.repository.SharedOrderRepository
import com.example.ui.theme.QuickDeliveryTheme
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The admin console's jobs, each run through its page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdminEnterpriseControlCenterTest {
    /**
     * Kept in the companion so the count runs on across the fresh instance JUnit makes for each
     * test. Each placed order then gets new ids and addresses even when orders from earlier tests
     * remain.
     */
    companion object {
        private var orderCount = 0
    }

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var context: Context
    private lateinit var repo: SharedOrderRepository
    /**
     * Count the console's reset and sign-out callbacks, so the test can check the top bar calls
     * back into its caller.
     */
    private var resets = 0
    private var signOuts = 0

    @Before
    fun showConsole() {
        context = compose.activity
        // The operations manager is loaded before the console is composed, so its flows already
        // hold data on the first frame.
        QuickDeliveryOperationsManager.ensureLoaded(context)
        repo = SharedOrderRepository.getInstance(context)
        compose.setContent {
            QuickDeliveryTheme {
                // Collecting the repository's order flow makes the console recompose whenever an
                // action changes an order.
                val orders by repo.orders.collectAsState()
                AdminEnterpriseControlCenter(repo, orders, onResetTestData = { resets++ }, onSignOut = { signOuts++ })
            }
        }
    }

    private fun open(page: AdminDedicatedPage) {
        // The navigation entry may be off screen, so it is scrolled into view first. The paused
        // compose clock is then moved 3000 ms, so time-based effects on the new page settle before
        // the test looks for nodes.
        compose.onNodeWithTag(page.navTestTag).performScrollTo().performClick()
        compose.mainClock.advanceTimeBy(3000)
    }

    /**
     * The same text can appear in many cards, so the node must also sit inside the card with the
     * given tag; it is scrolled into view before use.
     */
    private fun inCard(cardTag: String, text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text, substring = true) and hasAnyAncestor(hasTestTag(cardTag))).performScrollTo()

    // Each order gets its own customer, addresses and client IP, so the anti-abuse checks on
    // repeated submissions do not refuse the next one.
    private fun placeOrder(): CustomerOrder {
        // For n = 3 the customer is CUST-93 with phone 900001003, and the IP is 10.0.3.3. For n =
        // 123, "90000100123" is cut by take(10) to 9000010012. Pickup latitude and drop longitude
        // shift by 0.001 per order.
        val n = ++orderCount
        return repo.createCustomerOrder(
            "CUST-9$n", "Test Customer $n", "90000100$n".take(10),
            AddressDetails("$n MG Road, Bengaluru", lat = 12.9716 + n * 0.001, lng = 77.5946),
            AddressDetails("$n Indiranagar, Bengaluru", lat = 12.9784, lng = 77.6408 + n * 0.001),
            PackageDetails(), VehicleType.BIKE, clientIp = "10.0.3.$n"
        ).getOrThrow()
    }

    // A rider with no open order and no commission debt, so an acceptance passes the debt guard.
    private fun freeRider(): RiderProfile {
        // Riders assigned to any order that is neither delivered nor cancelled count as busy.
        val busy = repo.orders.value.filter { it.orderStatus != OrderStatus.DELIVERED && it.orderStatus != OrderStatus.CANCELLED }.mapNotNull { it.assignedRiderId }
        val rider = repo.riders.value.first { it.riderId !in busy && it.accountStatus == "ACTIVE" && it.verificationStatus == RiderVerificationStatus.VERIFIED }
        // The updated profile is returned, with its debt at 0.0, and that profile is what the
        // caller hands to acceptance.
        return repo.setRiderCommissionDebt(rider.riderId, 0.0).getOrThrow()
    }

    private fun order(id: String) = repo.orders.value.first { it.orderId == id }

    @Test
    fun sideNavigationOpensEachPageAndTheTopBarRunsTheCallersResetAndSignOut() {
        // Each page must show its legacy tab tag in the unmerged tree, plus a tag made of
        // "admin_page_" and the page name in lower case.
        AdminDedicatedPage.entries.forEach { page ->
            open(page)
            compose.onNodeWithTag(page.legacyTabTag, useUnmergedTree = true).assertExists()
            compose.onNodeWithTag("admin_page_${page.name.lowercase()}").assertExists()
        }
        compose.onNodeWithTag("admin_reset_btn").performClick()
        compose.onNodeWithTag("admin_sign_out_btn").performClick()
        // One click each on reset and sign-out must call the caller's callbacks exactly once.
        assertEquals(1, resets)
        assertEquals(1, signOuts)
    }

    @Test
    fun ordersPageReassignsReleasesAndCancels() {
        val first = placeOrder()
        val second = placeOrder()
        // The first rider in the list is used as it is; the reassign list is picked by tag, with
        // no check of its status.
        val rider = repo.riders.value.first()
        open(AdminDedicatedPage.ORDERS)
        // The reassign button opens the rider choices; the second tag joins the order id and the
        // rider id.
        compose.onNodeWithTag("admin_reassign_${first.orderId}").performScrollTo().performClick()
        compose.onNodeWithTag("admin_reassign_${first.orderId}_to_${rider.riderId}").performClick()
        compose.waitForIdle()
        assertEquals(rider.riderId, order(first.orderId).assignedRiderId)
        // Force release puts the order back to SEARCHING_RIDER and clears its assigned rider.
        compose.onNodeWithTag("admin_force_release_${first.orderId}").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(OrderStatus.SEARCHING_RIDER, order(first.orderId).orderStatus)
        assertEquals(null, order(first.orderId).assignedRiderId)
        compose.onNodeWithTag("admin_cancel_${second.orderId}").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(OrderStatus.CANCELLED, order(second.orderId).orderStatus)
        compose.onNodeWithTag("admin_action_banner").assertExists()
    }

    @Test
    fun liveTrackingShowsAnAcceptedOrderWithItsEta() {
        val placed = placeOrder()
        // Acceptance goes through the repository, so the live tracking page must pick up the
        // change from the order flow and show the "LIVE • ETA" card.
        repo.acceptOrderByRider(placed.orderId, freeRider()).getOrThrow()
        open(AdminDedicatedPage.LIVE_TRACKING)
        inCard("admin_live_tracking_${placed.orderId}", "LIVE • ETA").assertExists()
    }

    @Test
    fun kycPageConfirmsKycRequestsReuploadAndApprovesARegistration() {
        val rider = repo.riders.value.first()
        // The rider is set to PENDING through the assignment engine's list update, so the KYC page
        // shows a card for it.
        AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList(
            repo, repo.riders.value.map { if (it.riderId == rider.riderId) it.copy(verificationStatus = RiderVerificationStatus.PENDING) else it }
        )
        open(AdminDedicatedPage.KYC)
        // Confirm makes the rider VERIFIED, and Request Re-upload sets it back to PENDING; the
        // repository is checked after each click.
        inCard("admin_kyc_card_${rider.riderId}", "✓ Confirm KYC").performClick()
        assertEquals(RiderVerificationStatus.VERIFIED, repo.riders.value.first { it.riderId == rider.riderId }.verificationStatus)
        inCard("admin_kyc_card_${rider.riderId}", "Request Re-upload").performClick()
        assertEquals(RiderVerificationStatus.PENDING, repo.riders.value.first { it.riderId == rider.riderId }.verificationStatus)

        // A registration pending approval whose automatic KYC passed, keyed by its phone.
        val rec = RiderRegistrationRecord(
            riderKey = "phone:9111122223", riderId = "RIDER-REG-2223", name = "Kiran New", phone = "9111122223",
            email = "kiran.new@mail.example", autoKycVerified = true, approvalStatus = RiderApprovalWorkflowStatus.PENDING_APPROVAL
        )
        // Merged as if it came from the server; the approve button then appears on the page.
        RiderRegistrationApprovalManager.mergeFromServerJsonArray(context, JSONArray().put(rec.toJson()))
        compose.onNodeWithTag("admin_registration_approve_${rec.riderId}").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(RiderApprovalWorkflowStatus.APPROVED, RiderRegistrationApprovalManager.registrationsByKey.value[rec.riderKey]!!.approvalStatus)
        // Approval also leaves a verified rider profile with the registration's id in the
        // repository, and the page shows a confirmation naming the rider.
        assertEquals(RiderVerificationStatus.VERIFIED, repo.riders.value.first { it.riderId == rec.riderId }.verificationStatus)
        compose.onNodeWithText("Rider Kiran New (RIDER-REG-2223) KYC Verified Partner!").assertExists()

        // A registration whose KYC was not verified stays unapproved, and the page says so.
        val unverified = rec.copy(riderKey = "phone:9111122224", riderId = "RIDER-REG-2224", phone = "9111122224", autoKycVerified = false)
        // The same record with a new key and id, but automatic KYC not verified.
        RiderRegistrationApprovalManager.mergeFromServerJsonArray(context, JSONArray().put(unverified.toJson()))
        compose.onNodeWithTag("admin_registration_approve_${unverified.riderId}").performScrollTo().performClick()
        compose.onNodeWithText("Registration of Kiran New (RIDER-REG-2224) cannot be approved: KYC not verified").assertExists()
        // The record stays PENDING_APPROVAL after the click.
        assertEquals(RiderApprovalWorkflowStatus.PENDING_APPROVAL, RiderRegistrationApprovalManager.registrationsByKey.value[unverified.riderKey]!!.approvalStatus)
    }

    @Test
    fun customersPageSuspendsReinstatesAndZeroesThePenalty() {
        // Needs a customer with a penalty above zero in the repository's data; first throws if
        // there is none.
        val cust = repo.customers.value.first { it.penaltyAmountInr > 0.0 }
        open(AdminDedicatedPage.CUSTOMERS)
        compose.onNodeWithTag("toggle_suspend_${cust.customerId}").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(repo.customers.value.first { it.customerId == cust.customerId }.isSuspended)
        // Suspending leaves the penalty amount unchanged; only Zero Penalty clears it.
        assertEquals(cust.penaltyAmountInr, repo.customers.value.first { it.customerId == cust.customerId }.penaltyAmountInr, 0.0)
        inCard("admin_customer_card_${cust.customerId}", "Zero Penalty").performClick()
        compose.waitForIdle()
        assertEquals(0.0, repo.customers.value.first { it.customerId == cust.customerId }.penaltyAmountInr, 0.0)
        // The same toggle reinstates the customer.
        compose.onNodeWithTag("toggle_suspend_${cust.customerId}").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(!repo.customers.value.first { it.customerId == cust.customerId }.isSuspended)
    }

    @Test
    fun paymentsPageSettlesCodWithUtrPaysAWithdrawalApprovesB2bAndCommissionTotalsTheDelivery() {
        val rider = freeRider()
        val placed = placeOrder()
        repo.acceptOrderByRider(placed.orderId, rider).getOrThrow()
        // The pickup OTP, then the delivery OTP, each read from the current order, take it to
        // DELIVERED. That delivered order is what the commission page totals.
        repo.verifyPickupOtpByRider(placed.orderId, order(placed.orderId).pickupOtp, rider.riderId).getOrThrow()
        repo.verifyDeliveryOtpByRider(placed.orderId, order(placed.orderId).deliveryOtp, rider.riderId).getOrThrow()
        // The withdrawal call returns a nullable record, hence the !!.
        val withdrawal = QuickDeliveryOperationsManager.submitRiderWithdrawalRequest(context, rider.riderId, rider.name, rider.mobile, 200.0, "rider@okaxis")!!
        val b2b = QuickDeliveryOperationsManager.registerOrUpdateB2bDukaanRequest(context, "Asha Stores", "Asha", "9222233334", "URD", "5 Market Road")

        open(AdminDedicatedPage.PAYMENTS_SETTLEMENTS)
        // The COD settlement controls are tagged by the rider's mobile, and the UTR typed here is
        // stored as the settlement's reference.
        compose.onNodeWithTag("input_cod_settlement_reference_${rider.mobile}").performScrollTo().performTextInput("UTR123456")
        compose.onNodeWithTag("btn_record_cod_settlement_${rider.mobile}").performScrollTo().performClick()
        assertTrue(QuickDeliveryOperationsManager.codSettlements.value.any { it.riderId == rider.riderId && it.referenceUtr == "UTR123456" })
        compose.onNodeWithTag("admin_withdrawal_paid_${withdrawal.requestId}").performScrollTo().performClick()
        assertEquals(WithdrawalStatus.PAID, QuickDeliveryOperationsManager.withdrawalRequests.value.first { it.requestId == withdrawal.requestId }.status)
        compose.onNodeWithTag("admin_b2b_approve_${b2b.accountId}").performScrollTo().performClick()
        assertEquals(B2bDukaanStatus.APPROVED, QuickDeliveryOperationsManager.b2bAccounts.value.first { it.accountId == b2b.accountId }.status)
        // An amount of 1.15 rupees is stored as 115 paise, and the newest ledger entry comes first
        // in the list.
        compose.onNodeWithTag("admin_ledger_amount_input").performScrollTo().performTextInput("1.15")
        compose.onNodeWithTag("admin_ledger_reason_input").performScrollTo().performTextInput("Bank fee refund")
        compose.onNodeWithTag("admin_ledger_adjust_btn").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(115L, repo.companyLedgerEntries.value.first().amountPaise)

        open(AdminDedicatedPage.COMMISSION_EARNINGS)
        val delivered = order(placed.orderId)
        // A row reads "#id • rider • total = commission + earning", using the order's own strings.
        compose.onNodeWithText("#${delivered.orderId} • ${delivered.assignedRiderName} • ${delivered.totalAmount} = ${delivered.platformCommission} + ${delivered.riderEarning}").performScrollTo().assertExists()
        // The total is the sum of the rows' commissions ("₹20.60 (20%)").
        val commission = repo.orders.value.filter { it.orderStatus == OrderStatus.DELIVERED }.sumOf { it.platformCommission.substringBefore(" (").removePrefix("₹").toDouble() }
        // Locale.US keeps a dot as the decimal separator, whatever the machine's default locale,
        // so the text matches the console's figure.
        compose.onNodeWithTag("admin_commission_totals").assertTextContains("Commission: ₹%.2f".format(java.util.Locale.US, commission), substring = true)
    }

    @Test
    fun complaintsPageRefundsADisputeAndResolvesASupportTicket() {
        val placed = placeOrder()
        // Both submit calls return nullable records, hence the !!.
        val dispute = QuickDeliveryOperationsManager.submitOrderDispute(context, placed.orderId, placed.customerPhone, placed.customerName, "Parcel damaged")!!
        val ticket = QuickDeliveryOperationsManager.submitSupportTicket(context, "CUSTOMER", "Test Customer A", "9000000001", placed.orderId, "Order Support", "Where is my parcel?")!!
        open(AdminDedicatedPage.COMPLAINTS_SOS)
        // Approving the refund sets the dispute to REFUNDED.
        compose.onNodeWithTag("admin_approve_refund_${dispute.disputeId}").performScrollTo().performClick()
        assertEquals(DisputeStatus.REFUNDED, QuickDeliveryOperationsManager.disputeRecords.value.first { it.disputeId == dispute.disputeId }.status)
        // A reply typed before Resolve is saved as the ticket's admin reply, and the ticket is
        // marked resolved.
        compose.onNodeWithTag("admin_ticket_reply_${ticket.ticketId}").performScrollTo().performTextInput("On its way")
        compose.onNodeWithTag("admin_resolve_ticket_${ticket.ticketId}").performScrollTo().performClick()
        val resolved = QuickDeliveryOperationsManager.supportTickets.value.first { it.ticketId == ticket.ticketId }
        assertTrue(resolved.isResolved)
        assertEquals("On its way", resolved.adminReply)
    }

    @Test
    fun dashboardResolvesSosAndRidersPageClearsDebtAndDeactivatesARider() {
        // The SOS alert is resolved from the dashboard by its alert id.
        val alert = SosSafetySupportManager.triggerSosAlert(context, "QD-SOS-1", "RIDER", "Test Rider A", "12.97, 77.59", "MG Road")
        open(AdminDedicatedPage.DASHBOARD)
        compose.onNodeWithTag("admin_resolve_sos_btn_${alert.alertId}").performScrollTo().performClick()
        assertTrue(SosSafetySupportManager.sosAlerts.value.first { it.alertId == alert.alertId }.isResolved)

        val rider = repo.riders.value.last()
        // A debt of 120 is set, and Pay & Clear Settlement brings it back to 0.0.
        repo.setRiderCommissionDebt(rider.riderId, 120.0)
        open(AdminDedicatedPage.RIDERS)
        inCard("admin_rider_settlement_${rider.riderId}", "Pay & Clear Settlement").performClick()
        assertEquals(0.0, repo.riders.value.first { it.riderId == rider.riderId }.commissionDebtInr, 0.0)
        // The profile sheet opens from the icon inside this rider's card; Deactivate Rider in that
        // card then sets the account to INACTIVE.
        compose.onNode(hasContentDescription("Open Rider Profile Sheet") and hasClickAction() and hasAnyAncestor(hasTestTag("admin_rider_card_${rider.riderId}")))
            .performScrollTo().performClick()
        inCard("admin_rider_card_${rider.riderId}", "Deactivate Rider").performClick()
        assertEquals("INACTIVE", repo.riders.value.first { it.riderId == rider.riderId }.accountStatus)
    }

    @Test
    fun notificationsPagePublishesTheAdminBroadcast() {
        open(AdminDedicatedPage.NOTIFICATIONS)
        compose.onNodeWithTag("admin_broadcast_input").performTextInput("Rain alert: expect delays")
        // Picks the RIDER target chip inside the broadcast card. Sending stores the message and
        // the target in the remote flags, and the live tag shows the message.
        compose.onNode(hasText("RIDER") and hasAnyAncestor(hasTestTag("admin_broadcast_card"))).performClick()
        compose.onNodeWithTag("admin_broadcast_send_btn").performClick()
        val flags = QuickDeliveryOperationsManager.remoteFeatureFlags.value
        assertEquals("Rain alert: expect delays", flags.adminBroadcastMessage)
        assertEquals("RIDER", flags.adminBroadcastTarget)
        compose.onNodeWithTag("admin_broadcast_live").assertTextContains("Rain alert: expect delays", substring = true)
    }

    @Test
    fun reportsPageExportsAWorkbookWithTheRowsShown() {
        val placed = placeOrder()
        open(AdminDedicatedPage.REPORTS)
        // The first row input names the sheet and the second holds the cell text, so adding the
        // row creates an Audit sheet holding that text.
        compose.onNodeWithTag("admin_excel_row_input_0").performScrollTo().performTextInput("Audit")
        compose.onNodeWithTag("admin_excel_row_input_1").performScrollTo().performTextInput("cash drawer checked")
        compose.onNodeWithTag("admin_add_excel_row_btn").performScrollTo().performClick()
        compose.onNode(hasText(placed.orderId, substring = true) and hasAnyAncestor(hasTestTag("admin_sheet_Orders"))).performScrollTo().assertExists()
        compose.onNode(hasText("cash drawer checked", substring = true) and hasAnyAncestor(hasTestTag("admin_sheet_Audit"))).performScrollTo().assertExists()

        compose.onNodeWithTag("admin_export_xlsx_btn").performScrollTo().performClick()
        compose.onNodeWithTag("admin_xlsx_export_result").assertExists()
        // The newest file in cacheDir/exports is taken as the export, and an xlsx file is read as
        // a zip.
        val file = File(context.cacheDir, "exports").listFiles()!!.maxByOrNull { it.lastModified() }!!
        ZipFile(file).use { zip ->
            val workbook = zip.getInputStream(zip.getEntry("xl/workbook.xml")).reader().readText()
            // workbook.xml must name the Orders, Riders and Audit sheets.
            assertTrue(workbook.contains("name=\"Orders\"") && workbook.contains("name=\"Riders\"") && workbook.contains("name=\"Audit\""))
            val orders = zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).reader().readText()
            assertTrue(orders.contains(">${placed.orderId}<"))
            // The Orders sheet holds one row per order in the repository plus one header row.
            assertEquals(repo.orders.value.size + 1, Regex("<row ").findAll(orders).count())
            // Audit is the third sheet, after Orders and Riders.
            val audit = zip.getInputStream(zip.getEntry("xl/worksheets/sheet3.xml")).reader().readText()
            assertTrue(audit.contains(">cash drawer checked<"))
        }
    }

    @Test
    fun settingsPagePricingUpdateShowsInANewFareAndPublishesFlagsCouponsAndFirewall() {
        open(AdminDedicatedPage.SETTINGS)
        // Rate input 0 is the bike per-km rate. After saving, a fresh quote shows "@ ₹21/km", and
        // the quote text is passed as the failure message.
        compose.onNodeWithTag("admin_rate_input_0").performScrollTo().performTextReplacement("21")
        compose.onNodeWithTag("admin_save_pricing_btn").performScrollTo().performClick()
        compose.waitForIdle()
        val quote = ServerFareEngine.calculateQuote(12.9716, 77.5946, 12.9784, 77.6408, PackageDetails(), VehicleType.BIKE)
        assertTrue(quote.distanceCharge, quote.distanceCharge.contains("@ ₹21/km"))
        compose.onNodeWithTag("admin_action_banner").assertTextContains("Bike ₹21/km", substring = true)
        // HIGH_DEMAND sets the surge multiplier to 1.5. NORMAL is clicked afterwards so later
        // quotes are not surged.
        compose.onNodeWithTag("admin_surge_HIGH_DEMAND").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(1.5, ServerFareEngine.getPricingConfig().surgeMultiplier, 0.0)
        compose.onNodeWithTag("admin_surge_NORMAL").performScrollTo().performClick()

        // A quota field can be cleared and typed again; the number typed is saved.
        compose.onNodeWithTag("admin_ft_quota_input").performScrollTo().performTextClearance()
        compose.onNodeWithTag("admin_ft_quota_input").performTextInput("30")
        compose.onNodeWithTag("admin_save_automation_btn").performScrollTo().performClick()
        compose.waitForIdle()
        // The cleared and retyped quota 30 reaches the full-time daily order limit.
        assertEquals(30, repo.automationConfig.value.workModeRules.fullTimeMaxDailyOrders)

        compose.onNodeWithTag("admin_flag_pin_input").performScrollTo().performTextReplacement("4321")
        compose.onNodeWithTag("admin_save_flags_btn").performScrollTo().performClick()
        assertEquals("4321", QuickDeliveryOperationsManager.remoteFeatureFlags.value.adminSecurityPin)
        // The pin is reset right after the check, so the flags do not keep 4321 past this test.
        QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(context, QuickDeliveryOperationsManager.remoteFeatureFlags.value.copy(adminSecurityPin = ""))

        compose.onNodeWithTag("admin_coupon_input_0").performScrollTo().performTextInput("SAVE20")
        compose.onNodeWithTag("admin_coupon_input_1").performScrollTo().performTextInput("20")
        compose.onNodeWithTag("admin_save_coupon_btn").performScrollTo().performClick()
        // The coupon code and percent typed here are saved, and SAVE20 is then found as an active
        // coupon with 20 percent off.
        assertEquals(20, QuickDeliveryOperationsManager.findActiveCoupon("SAVE20")!!.discountPercent)

        // The added IP gets a remove button tagged with its address, and removing it makes that
        // button disappear.
        compose.onNodeWithTag("admin_blacklist_ip_input").performScrollTo().performTextInput("198.51.100.7")
        compose.onNodeWithTag("admin_blacklist_add_btn").performScrollTo().performClick()
        compose.onNodeWithTag("admin_blacklist_remove_198.51.100.7").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("admin_blacklist_remove_198.51.100.7").assertDoesNotExist()
    }
}
