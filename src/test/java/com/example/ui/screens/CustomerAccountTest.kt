/*
 * Drives the customer screen through its account features as a user would, by tapping tagged
 * elements and typing into fields, then checks both the text on screen and the state held by the
 * shared managers. Each test starts the same way: grant permissions, put a saved login in place,
 * then launch, so the app opens signed in rather than on the join gate. The B2B test also acts as
 * the admin, calling manager methods directly between UI steps to approve the account and turn
 * postpaid on.
 */
package com.example.ui.screens

import com.example.data.cloud.B2bDukaanStatus
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.model.OrderStatus
import com.example.host.HostGeocoder
import com.example.ui.components.RiderFeedbackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The drawer's desk, suggestion box and privacy terms, the customer wallet, and the B2B shop account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h5000dp")
class CustomerAccountTest : CustomerScreenTestSupport() {

    @Test
    fun helpDeskTicketSuggestionAndPrivacyTermsFromTheDrawer() {
        grantAllPermissions()
        // The saved phone number is what the support ticket lookup below filters on, so the two
        // must stay the same.
        savedLogin("Asha Verma", "9812345670", "asha@mail.example")
        launch()

        tag("customer_menu_btn").tap()
        tag("drawer_help").tap()
        tag("support_submit_btn").tap()
        // Submitting with an empty message is refused first, which checks the form's
        // required-field rule before a valid ticket is sent.
        assertShown("⚠️ Please fill Message")
        typeInto("support_message", "Rider did not call before arriving")
        tag("support_submit_btn").tap()
        // first with a predicate throws NoSuchElementException when no ticket matches, so a ticket
        // that was never stored fails the test here.
        val ticket = QuickDeliveryOperationsManager.supportTickets.value.first { it.senderPhone == "9812345670" }
        assertEquals("Rider did not call before arriving", ticket.message)
        // The confirmation text includes the generated ticket id, so it is built from the stored
        // ticket instead of being fixed in the test.
        assertShown("🎫 Ticket ${ticket.ticketId} raised • Admin will reply here")

        tag("customer_menu_btn").tap()
        tag("drawer_feedback").tap()
        typeInto("suggestion_message", "Please add evening slots")
        tag("suggestion_submit_btn").tap()
        // first() throws on an empty list, so this also proves a suggestion was stored; the
        // senderRole check then shows it was filed from the customer side.
        val suggestion = RiderFeedbackManager.suggestions.value.first()
        assertEquals("CUSTOMER", suggestion.senderRole)
        assertShown("💡 ${suggestion.suggestionId} sent to Admin. Thank you!")

        tag("customer_menu_btn").tap()
        tag("drawer_privacy").tap()
        assertShown("1. Hyperlocal Parcel Delivery Service Scope")
    }

    @Test
    fun walletShowsTheCustomersOwnBalanceTopsUpAndFilters() {
        grantAllPermissions()
        savedLogin("Ravi Kumar", "9811122233", "")
        launch()
        tag("customer_menu_btn").tap()
        tag("drawer_profile").tap()
        tag("profile_open_wallet_btn").tap()

        // A new customer's own wallet, not another account's.
        tag("wallet_balance").assertExists()
        // Worked figures: the wallet opens at ₹850.00 and has no transactions, so the empty-filter
        // message shows even with no filter picked.
        assertShown("₹850.00")
        assertShown("No wallet transactions match the selected filter.")
        // An amount of 5 is below the ₹10.00 minimum in the message, so it is rejected and the
        // balance stays ₹850.00.
        typeInto("wallet_topup_amount", "5")
        tag("wallet_add_money_btn").tap()
        assertShown("Top-up amount must be between ₹10.00 and ₹50,000.00.")
        typeInto("wallet_topup_amount", "500")
        tag("wallet_add_money_btn").tap()
        // A top-up of 500 takes the balance from 850 to 1350.
        assertShown("₹1350.00")
        assertShown("✅ Added +₹500.00 to Customer Wallet!")
        // The only transaction is a credit, so the debits filter shows the empty message and the
        // credits filter shows the top-up entry.
        tag("wallet_filter_DEBITS").tap()
        assertShown("No wallet transactions match the selected filter.")
        tag("wallet_filter_CREDITS").tap()
        assertShown("Customer Wallet Top-Up")
    }

    @Test
    @Config(shadows = [HostGeocoder::class])
    fun b2bShopRequestThenBulkDispatchAndAPostpaidCharge() {
        grantAllPermissions()
        // Registers these coordinates under these names in the geocoder shadow, so the bulk stops
        // named below resolve to known places.
        HostGeocoder.know(12.9720, 77.6070, "Brigade Road")
        HostGeocoder.know(12.9750, 77.6020, "Church Street")
        savedLogin("Meera Nair", "9822113344", "meera@mail.example")
        launch()

        // These fields are used without opening the drawer, so the B2B request form is on the
        // first screen.
        typeInto("b2b_shop_name", "Meera Stores")
        typeInto("b2b_shop_address", "5 Market Road")
        tag("b2b_request_btn").tap()
        val request = QuickDeliveryOperationsManager.b2bAccounts.value.first { it.ownerPhone == "9822113344" }
        assertEquals(B2bDukaanStatus.PENDING_ADMIN_APPROVAL, request.status)
        assertShown("Meera Stores • ${request.accountId} • PENDING_ADMIN_APPROVAL")

        // The admin approves a credit line and turns B2B postpaid on.
        QuickDeliveryOperationsManager.approveOrManageB2bAccountByAdmin(app, request.accountId, B2bDukaanStatus.APPROVED, 5000)
        QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(
            app, QuickDeliveryOperationsManager.remoteFeatureFlags.value.copy(b2bPostpaidEnabled = true)
        )
        settle()
        typeRoute()
        tag("option_multi_drop").tap()
        // One stop per line, each as number, area and PIN; two lines should give exactly two
        // orders.
        typeInto("b2b_bulk_drops", "1, Brigade Road, 560025\n2, Church Street, 560001")
        tag("b2b_bulk_dispatch_btn").tap()
        awaitShown("🏢 Dispatched 2 B2B bulk stops for Meera Stores!")
        // Bulk orders take the shop name followed by "(Bulk" as their customer name, which is how
        // they are told apart from other orders in the repository.
        val bulk = repo.orders.value.filter { it.customerName.startsWith("Meera Stores (Bulk") }
        assertEquals(2, bulk.size)
        assertTrue(bulk.all { it.orderStatus == OrderStatus.SEARCHING_RIDER })

        // A booking charged to the shop's postpaid credit.
        tag("customer_tab_1").tap()
        tag("option_b2b_postpaid").tap()
        tag("route_next_btn").tap()
        settle(300, realMs = 300)
        tag("review_confirm_btn").tap()
        assertShown("B2B Postpaid • Meera Stores")
        tag("confirm_place_order_btn").tap()
        // The account is read again by id after placing the order, because the request object
        // captured earlier does not show the charge.
        val charged = QuickDeliveryOperationsManager.b2bAccounts.value.first { it.accountId == request.accountId }
        assertEquals(1, charged.totalBilledOrders)
        assertTrue(charged.usedCreditInr > 0.0)
    }
}
