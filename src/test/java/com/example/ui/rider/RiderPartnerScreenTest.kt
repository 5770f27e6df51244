/*
 * Drives the rider's main screen with Compose test tools and then checks the shared repository and
 * the manager singletons behind it. setUp resets the anti-abuse engine and the repository, selects
 * RIDER-101, grants the camera permission and only then composes the screen, so the first frame
 * already sees that state. Each helper first scrolls the lazy list tagged "rider_main_list" to the
 * node it needs, because items outside the viewport are not composed and cannot be found. Each
 * test runs a whole flow, such as accepting an offer through delivery and payout or using the
 * wallet, settings and drawer, and uses upiOrder(n) to make bookings whose coordinates shift with
 * n. tearDown puts back the process-wide preferences and simulations that the tests change.
 */
package com.example.ui.rider

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.doubleClick
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.cloud.RiderSmartToolsPrefs
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.AddressDetails
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.OrderProofRegistry
import com.example.data.model.OrderStatus
import com.example.data.model.PackageDetails
import com.example.data.model.PackageType
import com.example.data.model.RiderShiftStatus
import com.example.data.model.RiderWorkMode
import com.example.data.model.VehicleType
import com.example.data.repository.SharedOrderRepository
import com.example.security.AntiAbuseSecurityEngine
import com.example.security.RiderBatteryPowerMonitor
import com.example.security.RiderOverspeedAlarmManager
import com.example.ui.components.OrderLiveChatManager
import com.example.ui.components.RiderFeedbackManager
import com.example.ui.components.RiderLiveSelfieCallAndExcelManager
import com.example.ui.components.RiderOrderTransferManager
import com.example.ui.components.SosSafetySupportManager
import com.example.ui.i18n.AppLanguage
import com.example.ui.i18n.AppLanguageManager
import com.example.ui.theme.QuickDeliveryTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rider's main screen as MainActivity's RIDER branch shows it, for the seeded rider RIDER-101. */
@RunWith(RobolectricTestRunner::class)
class RiderPartnerScreenTest {

    /**
     * createAndroidComposeRule hosts the screen in a real ComponentActivity, and answerCamera
     * needs that activity to reply to its camera requests.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var repo: SharedOrderRepository
    /**
     * Counts calls to onLogout. Both Logout and a confirmed Delete Account raise it, and tests
     * check the running total.
     */
    private var loggedOut = 0

    @Before
    fun setUp() {
        AntiAbuseSecurityEngine.resetForTesting()
        // The repository is a process-wide singleton, so orders and riders left by an earlier test
        // must be cleared here.
        repo = SharedOrderRepository.getInstance(RuntimeEnvironment.getApplication()).apply { resetOrdersAndStateForTesting() }
        AutomatedFairRiderAssignmentEngine.selectActiveRiderForPartnerApp("RIDER-101")
        // Camera access is granted up front so the proof-photo, selfie and profile-photo buttons
        // start a capture request that answerCamera can answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        compose.setContent { QuickDeliveryTheme { RiderPartnerCompactScreen(Modifier.fillMaxSize(), onLogout = { loggedOut++ }) } }
    }

    /**
     * These managers and preferences live for the whole process, not just the composition, so a
     * speed, battery level, theme, filter, language or admin broadcast set by one test would
     * otherwise carry into the next.
     */
    @After
    fun tearDown() {
        val app = RuntimeEnvironment.getApplication()
        RiderOverspeedAlarmManager.setSimulatedSpeedKmh(app, 0)
        RiderBatteryPowerMonitor.clearSimulation()
        RiderThemeManager.setDarkMode(app, false)
        RiderSmartToolsPrefs.setVoiceAlertEnabled(app, true)
        RiderSmartToolsPrefs.setMinPayoutFilter(app, 0)
        RiderSmartToolsPrefs.setPreferredAreaKeyword(app, "")
        AppLanguageManager.resetToEnglishForTesting(app)
        QuickDeliveryOperationsManager.sendBroadcastFromAdmin(app, "")
    }

    /** A booking paid straight to the rider by UPI, so its pickup and drop need the OTPs. */
    private fun upiOrder(n: Int = 0): CustomerOrder = repo.createCustomerOrder(
        customerId = "CUST-1002", customerName = "Test Customer B", customerPhone = "9000000002",
        pickupAddress = AddressDetails("Indiranagar 100ft Road", lat = 12.9784 - n * 0.001, lng = 77.6408),
        dropAddress = AddressDetails("Koramangala Block ${5 + n}", lat = 12.9352 - n * 0.001, lng = 77.6245),
        packageDetails = PackageDetails(PackageType.DOCUMENTS, "1", "Contract papers"),
        vehicleType = VehicleType.BIKE,
        paymentMethod = CustomerPaymentMethod.DIRECT_RIDER_UPI
    ).getOrThrow()

    /**
     * Reads the latest snapshot of the repository each time, so it reflects changes made after the
     * order was created. It throws if the id is missing.
     */
    private fun order(id: String) = repo.orders.value.first { it.orderId == id }
    private fun rider(id: String = "RIDER-101") = repo.riders.value.first { it.riderId == id }

    /** The node showing [text] in the main list, scrolled into view. */
    private fun show(text: String): SemanticsNodeInteraction {
        // Scrolling the lazy list first makes sure the matching item is composed. The lookup that
        // follows then returns the single node whose text contains the given text.
        compose.onNodeWithTag("rider_main_list").performScrollToNode(hasText(text, substring = true))
        return compose.onNodeWithText(text, substring = true)
    }

    /**
     * The list is scrolled to the card itself, and the node found inside the card is scrolled
     * again, because a tall card may still hide the wanted node. With exact = false the text is
     * matched as a substring.
     */
    private fun inCard(tag: String, text: String, exact: Boolean = false): SemanticsNodeInteraction {
        compose.onNodeWithTag("rider_main_list").performScrollToNode(hasTestTag(tag))
        return compose.onNode(hasText(text, substring = !exact) and hasAnyAncestor(hasTestTag(tag))).performScrollTo()
    }

    private fun field(tag: String, label: String): SemanticsNodeInteraction {
        // A label alone could also match plain text elsewhere. Requiring a set-text action and an
        // ancestor with the card's tag picks the input field labelled with that text inside that
        // card.
        val matcher = hasSetTextAction() and hasText(label) and hasAnyAncestor(hasTestTag(tag))
        compose.onNodeWithTag("rider_main_list").performScrollToNode(matcher)
        return compose.onNode(matcher).performScrollTo()
    }

    private fun tagged(tag: String): SemanticsNodeInteraction {
        compose.onNodeWithTag("rider_main_list").performScrollToNode(hasTestTag(tag))
        return compose.onNodeWithTag(tag)
    }

    /**
     * Only text inside the status banner counts, so a match elsewhere on screen does not pass. The
     * call fails if no such node exists.
     */
    private fun banner(text: String) =
        compose.onNode(hasText(text, substring = true) and hasAnyAncestor(hasTestTag("rider_status_banner"))).assertExists()

    /** Answers the app's pending camera request with [bitmap], as the camera app would. */
    private fun answerCamera(bitmap: Bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }) {
        // The result has to go to the activity that made the request, so the compose rule's host
        // activity is used.
        val activity = compose.activity
        // Takes the most recent startActivityForResult request recorded by the shadow activity and
        // hands back its intent, so the screen receives the result as the reply to its own
        // request.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The bitmap is returned as the "data" extra with RESULT_OK, which is the form an
        // image-capture reply without an output file takes. The default is a grey 320×240 image.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", bitmap))
        // The result arrives through a callback, so the test waits for recomposition before
        // checking the banner or state.
        compose.waitForIdle()
    }

    private fun accept(order: CustomerOrder) {
        inCard("rider_offer_card_${order.orderId}", "Accept").performClick()
        compose.waitForIdle()
    }

    /**
     * The default OTP is the order's real pickup OTP, and a test can pass another to make it fail.
     * Clicking the signature area records a signature, and a test later checks it as SVG path
     * data.
     */
    private fun pickUp(order: CustomerOrder, otp: String = order.pickupOtp) {
        val card = "rider_active_order_${order.orderId}"
        field(card, "Pickup OTP").performTextInput(otp)
        field(card, "Sender Name").performTextInput("Test Customer B")
        compose.onNodeWithTag("rider_pickup_signature_${order.orderId}").performScrollTo().performClick()
        inCard(card, "Verify Pickup").performClick()
    }

    private fun deliver(order: CustomerOrder) {
        val card = "rider_active_order_${order.orderId}"
        field(card, "Drop OTP").performTextInput(order.deliveryOtp)
        field(card, "Receiver Name").performTextInput("Sample Receiver")
        compose.onNodeWithTag("rider_drop_signature_${order.orderId}").performScrollTo().performClick()
        inCard(card, "Verify Drop").performClick()
    }

    /**
     * Runs the full path of an accepted order: proof photo, pickup, drop, proof uploads, rating,
     * trip history and settling the commission from the wallet.
     */
    @Test
    fun offeredOrderAcceptedPickedUpAndDeliveredWithOtpAndSignatureThenWalletSettled() {
        val order = upiOrder()
        val card = "rider_active_order_${order.orderId}"
        accept(order)
        banner("Accepted")
        assertEquals(OrderStatus.RIDER_ASSIGNED, order(order.orderId).orderStatus)

        // Proof photo with the GPS watermark, then pickup with the OTP, the sender's name and signature.
        inCard(card, "Proof Photo").performClick()
        answerCamera()
        banner("Pickup Proof •")
        pickUp(order)
        banner("Parcel Picked Up & Signed")
        assertEquals(OrderStatus.IN_TRANSIT, order(order.orderId).orderStatus)
        // The click on the signature area must have left at least one stroke in the stored SVG.
        assertTrue(OrderProofRegistry.getPickupProof(order.orderId)!!.senderSignatureSvg.contains("<path"))
        inCard(card, "Upload Pickup Proof").performClick()
        banner("⬆️ Pickup Proof •")

        deliver(order)
        banner("Drop Signature Saved")
        assertEquals(OrderStatus.DELIVERED, order(order.orderId).orderStatus)
        inCard(card, "Upload Delivery Proof").performClick()
        banner("Sample Receiver")
        assertEquals("Sample Receiver", OrderProofRegistry.getDeliveryProof(order.orderId)!!.recipientName)

        // The star icons are found by content description within this order's card, so the rating
        // goes to this order.
        compose.onNode(hasContentDescription("Rate 4") and hasAnyAncestor(hasTestTag(card))).performScrollTo().performClick()
        inCard(card, "Quick Handover").performClick()
        inCard(card, "Submit Rating").performClick()
        assertEquals(4, RiderFeedbackManager.customerRatingsByOrder.value.getValue(order.orderId).starRating)

        inCard(card, "Order Delivered").performClick()
        banner("moved to Trip History")
        inCard("rider_earnings_section", "Trip History").performClick()
        compose.onNode(hasText("Order #${order.orderId}", substring = true) and hasAnyAncestor(hasTestTag("rider_trip_history_list"))).assertExists()
        compose.onNodeWithText("Close").performClick()

        // The customer paid the rider directly by UPI, so the delivery leaves commission owed to
        // the platform. Settling it from the wallet must bring the debt back to zero.
        assertTrue(rider().commissionDebtInr > 0.0)
        show("Settle from Wallet").performClick()
        compose.onNodeWithTag("rider_wallet_banner").assertExists()
        show("Settled ₹").assertExists()
        assertEquals(0.0, rider().commissionDebtInr, 0.001)
    }

    @Test
    fun wrongPickupOtpIsRefusedWithTheAppsMessage() {
        val order = upiOrder()
        accept(order)
        // Whichever of "1111" and "2222" differs from the real OTP is used, so the OTP sent is
        // always wrong whatever was generated.
        pickUp(order, otp = if (order.pickupOtp == "1111") "2222" else "1111")
        banner("Invalid 4-Digit Pickup OTP!")
        // A refused OTP leaves the order assigned and not in transit.
        assertEquals(OrderStatus.RIDER_ASSIGNED, order(order.orderId).orderStatus)
    }

    @Test
    fun offerIsRejectedOnlyAfterConfirmingAndAnotherTimesOutAfterItsCountdown() {
        inCard("rider_offer_card_QD-7001", "Reject").performClick()
        // The first Reject only opens a confirmation dialog. Cancel leaves the seeded order
        // QD-7001 still looking for a rider.
        compose.onNodeWithText("Reject Order #QD-7001?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(OrderStatus.SEARCHING_RIDER, order("QD-7001").orderStatus)
        inCard("rider_offer_card_QD-7001", "Reject").performClick()
        // The card also shows "Reject", so the match is limited to the dialog's button.
        compose.onNode(hasText("Reject") and hasAnyAncestor(isDialog())).performClick()
        banner("Rejected")
        assertEquals(OrderStatus.CANCELLED, order("QD-7001").orderStatus)

        val second = upiOrder()
        // A new offer starts at 30s.
        inCard("rider_offer_card_${second.orderId}", "30s").assertExists()
        // An offer listed above it leaves; the card keeps its own countdown.
        val third = upiOrder(1)
        // After 10 seconds the second card should read 20s, even though an offer above it has been
        // removed from the list.
        compose.mainClock.advanceTimeBy(10_000L)
        inCard("rider_offer_card_${third.orderId}", "Reject").performClick()
        compose.onNode(hasText("Reject") and hasAnyAncestor(isDialog())).performClick()
        inCard("rider_offer_card_${second.orderId}", "20s").assertExists()
        // Moves the clock to one second past the timeout: 10 s has already passed, plus (timeout −
        // 9) s, gives timeout + 1 s. With a 30 s timeout that is 10 + 21 = 31 s.
        compose.mainClock.advanceTimeBy((AutomatedFairRiderAssignmentEngine.offerTimeoutSeconds - 9) * 1000L)
        compose.waitForIdle()
        banner("timed out")
        compose.onNodeWithTag("rider_offer_card_${second.orderId}").assertDoesNotExist()
        // A timed-out offer goes back to searching, not to cancelled, and its card is removed.
        assertEquals(OrderStatus.SEARCHING_RIDER, order(second.orderId).orderStatus)
    }

    @Test
    fun riderEndsAndStartsTheShiftSwitchesModeTogglesOnlineGoesOnlineWithALiveSelfieAndSwitchesAccount() {
        // Ending the shift takes the rider offline. Resuming brings them back online before the
        // work mode and the online toggle are checked.
        inCard("rider_shift_card", "End Shift").performClick()
        banner(RiderShiftStatus.ENDED_AT_HOME.displayTitle)
        assertFalse(rider().isOnline)
        show("You are offline").assertExists()
        inCard("rider_shift_card", "Start / Resume Shift").performClick()
        assertTrue(rider().isOnline)
        inCard("rider_shift_card", "Part-Time").performClick()
        assertEquals(RiderWorkMode.PART_TIME, rider().workMode)
        tagged("rider_online_toggle").performClick()
        assertFalse(rider().isOnline)

        inCard("rider_shift_card", "Go Online with Live Selfie").performClick()
        // A 200×150 selfie is returned, and the stored check-in later reports width 200, which
        // shows the camera image itself was kept.
        answerCamera(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888))
        banner("Live selfie checked in")
        assertTrue(rider().isOnline)
        assertEquals(RiderShiftStatus.ON_ACTIVE_SHIFT, rider().shiftStatus)
        assertEquals(200, RiderLiveSelfieCallAndExcelManager.selfieCheckIns.value.first().selfieBitmap!!.width)

        // Tapping the other account in the shift card changes the selected rider for the whole
        // app, and the header then shows RIDER-102's id.
        inCard("rider_shift_card", "Test Rider B (RIDER-102)").performClick()
        assertEquals("RIDER-102", AutomatedFairRiderAssignmentEngine.selectedActiveRiderIdInApp.value)
        show("RIDER-102 • +91").assertExists()
    }

    @Test
    fun activeOrderNavigationWaitTimerMessagesChatCallSyncAuthAndReleaseBeforePickup() {
        val order = upiOrder()
        val card = "rider_active_order_${order.orderId}"
        // The shadow application records the activities started from the screen, here the map and
        // dialler intents.
        val started = shadowOf(RuntimeEnvironment.getApplication())
        accept(order)
        inCard(card, "Navigate to Pickup").performClick()
        // Navigation opens a session for this order with the pickup as its target and also starts
        // an ACTION_VIEW intent.
        assertEquals(order.orderId, RiderMapNavigationManager.activeSession.value!!.orderId)
        assertEquals(RiderNavigationTargetType.PICKUP, RiderMapNavigationManager.activeSession.value!!.targetType)
        assertEquals(Intent.ACTION_VIEW, started.nextStartedActivity.action)

        inCard(card, "Reached Pickup", exact = false).performClick()
        // Marking arrival at pickup changes the status and shows a wait timer for this order.
        assertEquals(OrderStatus.ARRIVED_AT_PICKUP, order(order.orderId).orderStatus)
        compose.onNodeWithTag("rider_wait_timer_${order.orderId}").assertExists()

        // Tapping a quick reply sends it as the order's newest rider message. exact = true keeps
        // the match from landing on other text that contains the same words.
        val reply = OrderLiveChatManager.riderQuickReplies[1]
        inCard(card, reply, exact = true).performClick()
        assertEquals(reply, order(order.orderId).riderMessages.last().messageText)
        field(card, "Message").performTextInput("Reaching in 5 minutes")
        inCard(card, "Send", exact = true).performClick()
        assertTrue(OrderLiveChatManager.messagesByOrder.value.getValue(order.orderId).any { it.senderRole == "RIDER" && it.messageText == "Reaching in 5 minutes" })
        inCard(card, "Call Test Customer B").performClick()
        assertEquals(Intent.ACTION_DIAL, started.nextStartedActivity.action)
        // Calling the customer starts the dialler and records a call log entry for the order.
        assertEquals(order.orderId, RiderLiveSelfieCallAndExcelManager.callLogs.value.first().orderId)

        inCard(card, "Request Admin Sync-Auth").performClick()
        banner("Admin Sync-Auth requested for Pickup OTP")
        // Releasing before pickup sends the order back to searching and adds RIDER-101 to its
        // rejecting riders.
        inCard(card, "Release Order").performClick()
        banner(OrderStatus.SEARCHING_RIDER.displayTitle)
        assertEquals(OrderStatus.SEARCHING_RIDER, order(order.orderId).orderStatus)
        assertTrue("RIDER-101" in order(order.orderId).rejectedByRiderIds)
    }

    @Test
    fun sosOrderTransferBatteryEmergencyReassignAndOverspeedCard() {
        val order = upiOrder()
        val card = "rider_active_order_${order.orderId}"
        accept(order)
        pickUp(order)
        // The SOS button responds to a double tap, so a double-click gesture is sent instead of a
        // single click.
        tagged("sos_safety_btn_${order.orderId}").performTouchInput { doubleClick() }
        compose.waitForIdle()
        assertTrue(SosSafetySupportManager.sosAlerts.value.any { it.orderId == order.orderId && it.reporterRole == "RIDER" && !it.isResolved })

        // At a simulated 75 km/h the overspeed card appears. The speed is set back to 0 at once so
        // later steps are not affected.
        RiderOverspeedAlarmManager.setSimulatedSpeedKmh(RuntimeEnvironment.getApplication(), 75)
        compose.onNodeWithTag("rider_overspeed_alarm_card").assertExists()
        RiderOverspeedAlarmManager.setSimulatedSpeedKmh(RuntimeEnvironment.getApplication(), 0)

        // A simulated 15% battery enables emergency reassignment, which moves the order from
        // RIDER-101 to another rider.
        inCard("rider_safety_section", "Simulate 15% (Critical)").performClick()
        compose.onNodeWithTag("rider_battery_emergency_reassign_btn").performClick()
        compose.waitForIdle()
        assertTrue(order(order.orderId).assignedRiderId != "RIDER-101")

        // A transfer hands the order on to the backup rider, so it leaves this rider's Active Orders.
        val second = upiOrder(1)
        val secondCard = "rider_active_order_${second.orderId}"
        accept(second)
        inCard(secondCard, "Transfer", exact = true).performClick()
        inCard(secondCard, "Transfer Order to Backup Rider One").performClick()
        banner("Backup Rider One")
        assertNotNull(RiderOrderTransferManager.transfersByOrder.value[second.orderId])
        // The backup rider chosen in the dialog is RIDER-102, and the order's card disappears from
        // this rider's list.
        assertEquals("RIDER-102", order(second.orderId).assignedRiderId)
        compose.onNodeWithTag(secondCard).assertDoesNotExist()
    }

    @Test
    fun walletTopUpOnlineRepaymentWithdrawalWeeklyEarningsAndStatement() {
        val wallet = "rider_wallet_section"
        field(wallet, "Amount (₹)").performTextInput("500")
        inCard(wallet, "Top Up", exact = true).performClick()
        // A top-up of 500 leading to 1980.0 means the seeded rider starts with 1480.0 (1980 −
        // 500).
        assertEquals(1980.0, rider().walletBalanceInr, 0.001)
        inCard(wallet, "Repay Online (UPI)").performClick()
        inCard(wallet, "Verified Online Commission Repayment").assertExists()
        // Repaying online clears the commission debt and adds a verified repayment entry to the
        // wallet.
        assertEquals(0.0, rider().commissionDebtInr, 0.001)

        inCard(wallet, "Weekly Auto Payout").performClick()
        field(wallet, "Withdrawal Amount (₹)").performTextInput("20")
        inCard(wallet, "Request Withdrawal").performClick()
        // 20 is below the ₹50 minimum, so the request is refused and the amount must be entered
        // again.
        banner("Withdrawal needs at least ₹50")
        // Replacing the text leaves the field holding 200. Typing would add to the 20 already
        // there.
        field(wallet, "Withdrawal Amount (₹)").performTextReplacement("200")
        inCard(wallet, "Request Withdrawal").performClick()
        // The banner shows the formatted amount, the rider's UPI id and the weekly payout mode
        // chosen before the request.
        banner("₹200.00 → rider.a@okaxis (WEEKLY_AUTO)")
        assertEquals(200.0, QuickDeliveryOperationsManager.withdrawalRequests.value.first().amountInr, 0.001)

        val order = upiOrder()
        accept(order)
        pickUp(order)
        deliver(order)
        // After one delivery the weekly view lists the week labelled W4 with one trip.
        inCard("rider_earnings_section", "WEEKLY", exact = true).performClick()
        inCard("rider_earnings_section", "W4", exact = true).assertExists()
        inCard("rider_earnings_section", "1 trips").assertExists()
        inCard("rider_earnings_section", "Statement PDF").performClick()
        compose.onNodeWithTag("rider_status_banner").assertExists()
    }

    @Test
    fun deliveriesWithTheWalletFarBelowZeroSuspendOrTakeTheRiderOffline() {
        // Replaces RIDER-101's wallet balance through the assignment engine, which changes the
        // balance without going through the screen.
        fun setWallet(balance: Double) = AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList(
            repo, repo.riders.value.map { if (it.riderId == "RIDER-101") it.copy(walletBalanceInr = balance) else it }
        )
        val first = upiOrder()
        accept(first)
        pickUp(first)
        // The balance is pushed to −250 between pickup and drop, so the result is checked when the
        // delivery completes.
        setWallet(-250.0)
        deliver(first)
        // A −250 balance at delivery suspends the account, shows a dialog and takes the rider
        // offline.
        compose.onNodeWithText("⛔ Account Suspended").assertExists()
        assertEquals("SUSPENDED", rider().accountStatus)
        assertFalse(rider().isOnline)
        compose.onNodeWithText("OK").performClick()

        inCard("rider_shift_card", "Start / Resume Shift").performClick()
        val second = upiOrder(1)
        // The repository takes a new order only with at least ₹100 in the wallet: the rider has topped up.
        setWallet(200.0)
        accept(second)
        pickUp(second)
        // A −160 balance at delivery shows the offline notice instead of the suspension dialog,
        // and the rider goes offline.
        setWallet(-160.0)
        deliver(second)
        compose.onNodeWithText("⚠️ You are Offline").assertExists()
        assertFalse(rider().isOnline)
    }

    @Test
    fun smartToolsFilterTheOffersAndTheRiderSuggestsAndChangesSettings() {
        val tools = "rider_smart_tools_card"
        // A broadcast sent to riders appears in the smart-tools card with the 📢 prefix. Dismissing
        // it removes it from the screen.
        QuickDeliveryOperationsManager.sendBroadcastFromAdmin(RuntimeEnvironment.getApplication(), "Heavy rain near Koramangala", "RIDER")
        inCard(tools, "📢 Heavy rain near Koramangala").assertExists()
        compose.onNode(hasContentDescription("Dismiss broadcast")).performClick()
        compose.onNodeWithText("📢 Heavy rain near Koramangala").assertDoesNotExist()
        inCard(tools, "Invite", exact = true).performClick()
        // Invite opens the system share chooser, and the banner shows the referral code.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        banner("🎁 QDTES0003")

        // The ₹150+ filter hides the seeded offer QD-7001, and so does the Whitefield area
        // keyword. Show All brings the offers back each time.
        inCard(tools, "₹150+").performClick()
        compose.onNodeWithTag("rider_offer_card_QD-7001").assertDoesNotExist()
        inCard(tools, "Show All").performClick()
        field(tools, "Preferred Area Keyword (e.g. Andheri, Sector 18)").performTextInput("Whitefield")
        inCard(tools, "Apply Filter").performClick()
        assertEquals("Whitefield", RiderSmartToolsPrefs.preferredAreaKeyword.value)
        compose.onNodeWithTag("rider_offer_card_QD-7001").assertDoesNotExist()
        inCard(tools, "Show All").performClick()
        // Turning voice alerts off is stored in RiderSmartToolsPrefs, and QD-7001 is listed again
        // once no filter applies.
        tagged("rider_voice_alert_switch").performClick()
        assertFalse(RiderSmartToolsPrefs.voiceAlertEnabled.value)
        inCard("rider_offers_section", "Order #QD-7001").assertExists()

        field("rider_suggestion_box", "Your Suggestion").performTextInput("Show surge areas on the map")
        inCard("rider_suggestion_box", "Submit Suggestion").performClick()
        assertEquals("Show surge areas on the map", RiderFeedbackManager.suggestions.value.first().message)
        // performScrollToNode fails if the notification centre is not in the list, so this checks
        // that it is there.
        compose.onNodeWithTag("rider_main_list").performScrollToNode(hasTestTag("rider_fcm_notification_center_container"))

        val settings = "rider_settings_section"
        compose.onNodeWithTag("rider_main_list").performScrollToNode(hasTestTag(settings))
        tagged("rider_dark_mode_switch").performClick()
        assertTrue(RiderThemeManager.isDarkMode.value)
        inCard(settings, "Change Photo").performClick()
        answerCamera()
        assertNotNull(RiderProfilePhotoManager.profilePhotoBitmap.value)
        // Choosing Hindi in the language dialog changes the app-wide current language, which
        // tearDown sets back to English.
        compose.onNodeWithTag("rider_language_pill").performClick()
        compose.onNodeWithTag("dialog_select_lang_hi").performClick()
        assertEquals(AppLanguage.HINDI, AppLanguageManager.currentLanguage.value)

        inCard(settings, "Logout", exact = true).performClick()
        assertEquals(1, loggedOut)
        // Confirming Delete Account also calls onLogout, so the count rises from 1 to 2.
        inCard(settings, "Delete Account").performClick()
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(2, loggedOut)
    }

    @Test
    fun liveGpsUpdatePutsTheDevicePositionOnTheOrderAndTheRider() {
        val app = RuntimeEnvironment.getApplication()
        // Location permissions and a simulated GPS fix at 12.9790, 77.6400 are set up before the
        // screen asks for a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 12.9790; longitude = 77.6400; time = System.currentTimeMillis(); accuracy = 5f
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        val order = upiOrder()
        val card = "rider_active_order_${order.orderId}"
        accept(order)
        inCard(card, "Live GPS").performClick()
        // The position arrives asynchronously, so the test waits up to 20 s for the rider message
        // it creates.
        compose.waitUntil(20_000) { repo.orders.value.first { it.orderId == order.orderId }.riderMessages.isNotEmpty() }
        // The coordinates are shown with five decimals, so 12.9790 appears as "12.97900", both in
        // the banner and in the order message.
        banner("12.97900, 77.64000")
        assertEquals(12.979, rider().currentLat, 0.0001)
        assertTrue(order(order.orderId).riderMessages.last().messageText.contains("12.97900, 77.64000"))
    }

    @Test
    fun drawerItemsScrollToTheirSectionsAndOpenTripHistoryBankDetailsAndLogout() {
        // hasClickAction picks the drawer entry rather than a section title with the same text.
        // The entry is scrolled into view because the drawer list may be longer than the screen.
        fun drawer(item: String) {
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNode(hasText(item) and hasClickAction()).performScrollTo().performClick()
            compose.waitForIdle()
        }
        drawer("Earnings")
        compose.onNodeWithTag("rider_earnings_section").assertIsDisplayed()
        drawer("Rider Wallet")
        compose.onNodeWithTag("rider_wallet_section").assertIsDisplayed()
        drawer("Trip History")
        // No delivery has happened in this test, so the history shows zero trips.
        compose.onNodeWithText("Trip History (0)").assertExists()
        compose.onNodeWithText("Close").performClick()
        drawer("Bank / UPI Details")
        compose.onNode(hasSetTextAction() and hasText("IFSC Code")).performTextInput("SBIN0001234")
        compose.onNode(hasSetTextAction() and hasText("Account Holder Name")).performTextReplacement("Test Rider A")
        compose.onNode(hasSetTextAction() and hasText("Bank Name")).performTextInput("SBI")
        compose.onNode(hasSetTextAction() and hasText("Account Number")).performTextInput("123456789012")
        // The confirmation differs from 123456789012 in its last digits, so saving must show the
        // mismatch message.
        compose.onNode(hasSetTextAction() and hasText("Confirm Account Number")).performTextInput("123456789000")
        compose.onNodeWithText("Save Bank Details").performScrollTo().performClick()
        compose.onNodeWithText("Account Number and Confirm Account Number do not match.").assertExists()
        compose.onNodeWithText("Close").performClick()
        drawer("Logout")
        assertEquals(1, loggedOut)
    }
}
