/*
 * Runs the customer app under Robolectric on a 411×5000 dp screen with HostPdfDocument shadowed,
 * and checks the live order card on tab 3 and the order history on tab 4. Each test seeds
 * SharedOrderRepository before launch(). It places orders directly and pushes rider changes into
 * the live-sync orders flow through riderMoves. It then checks three things: the screen, the
 * managers' state (chat, feedback, disputes, repository orders), and the activities recorded by
 * Robolectric's application shadow.
 */
package com.example.ui.screens

import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.model.AddressDetails
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.model.PackageDetails
import com.example.data.model.VehicleType
import com.example.host.HostPdfDocument
import com.example.ui.components.FcmOrderNotificationManager
import com.example.ui.components.OrderLiveChatManager
import com.example.ui.components.RiderFeedbackManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Step 3 and the history: the order live with its rider, and what follows a delivery. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h5000dp", shadows = [HostPdfDocument::class])
class CustomerTrackingTest : CustomerScreenTestSupport() {

    /**
     * Creates the order as customer CUST-<phone> with a fixed MG Road pickup. getOrThrow fails the
     * test at once if creation returns a failure. drop and dropLat let the history test give a
     * second order a different address to search for.
     */
    private fun placeOrder(phone: String, drop: String = "45, Green Towers, Indiranagar, 560038", dropLat: Double = 12.9784): CustomerOrder =
        repo.createCustomerOrder(
            customerId = "CUST-$phone",
            customerName = "Asha Verma",
            customerPhone = phone,
            pickupAddress = AddressDetails("12, Lotus Apartments, MG Road, 560001", lat = 12.9716, lng = 77.5946),
            dropAddress = AddressDetails(drop, contactName = "Ravi Kumar", contactPhone = "9898989898", lat = dropLat, lng = 77.6408),
            packageDetails = PackageDetails(weightKg = "2", description = "Documents"),
            vehicleType = VehicleType.BIKE
        ).getOrThrow()

    /** What the rider's phone does to the order, as the live sync brings it in. */
    private fun riderMoves(orderId: String, status: OrderStatus) {
        // first() throws when the repository has no rider, so the tests rely on at least one
        // seeded rider. Callers read this same first rider back to check the assigned name and
        // dial number.
        val rider = repo.riders.value.first()
        val flow = MultiPhoneLiveSyncManager.getMutableOrdersFlow(repo)!!
        // Replaces the whole list with a mapped copy. Only the order with orderId gets the new
        // status and the rider's id, name and mobile; every other order passes through unchanged.
        flow.value = flow.value.map {
            if (it.orderId != orderId) it else it.copy(
                orderStatus = status,
                assignedRiderId = rider.riderId,
                assignedRiderName = rider.name,
                assignedRiderPhone = rider.mobile
            )
        }
    }

    @Test
    fun riderCardCallsTheRiderChatEtaAndCancelWithAReason() {
        grantAllPermissions()
        savedLogin("Asha Verma", "9812345670", "asha@mail.example")
        val order = placeOrder("9812345670")
        // The order already exists in the repository when the app starts, and tab 3 shows it
        // waiting for a rider.
        launch()
        tag("customer_tab_3").tap()
        assertShown("Waiting for nearby Rider Partner to accept...")

        // A rider declines: the search starts again and the customer is told so.
        val orders = MultiPhoneLiveSyncManager.getMutableOrdersFlow(repo)!!
        // Simulates a decline by writing rejectedByRiderIds and a quick note straight into the
        // synced order. The banner checked next quotes that note inside its own text.
        orders.value = orders.value.map {
            if (it.orderId == order.orderId) it.copy(rejectedByRiderIds = listOf("RIDER-102"), latestRiderQuickNote = "Declined by Test Rider B") else it
        }
        settle()
        assertShown("🔄 Order #${order.orderId}: Declined by Test Rider B — Searching for new nearby Rider...")

        riderMoves(order.orderId, OrderStatus.RIDER_ASSIGNED)
        val rider = repo.riders.value.first()
        settle()

        assertShown("Active Order #${order.orderId}")
        assertShown("Rider Assigned")
        tag("assigned_rider_name_${order.orderId}").assertExists()
        tag("customer_call_rider_dial_btn_${order.orderId}").tap()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The expected number keeps only digits and '+' from the rider's mobile. For example, a
        // mobile written "98765 43210" must dial "tel:9876543210".
        assertEquals("tel:" + rider.mobile.filter { it.isDigit() || it == '+' }, dial.dataString)

        typeInto("order_chat_input", "I am at the gate")
        tag("order_chat_send").tap()
        assertShown("I am at the gate", substring = true)
        // messagesByOrder must hold a thread for this order, or the !! fails. Its newest message
        // must be the one just sent, under the CUSTOMER role.
        assertEquals("CUSTOMER", OrderLiveChatManager.messagesByOrder.value[order.orderId]!!.last().senderRole)

        QuickDeliveryOperationsManager.updateRiderCoordsForOrder(app, order.orderId, 12.9900, 77.6000)
        settle()
        assertShown("🛵 Rider", substring = true)
        // The rider reaches the pickup gate: the wait clock runs on the tracking card.
        QuickDeliveryOperationsManager.startWaitTimerAtPickup(app, repo, order.orderId)
        // settle(1200) runs 75 frames of 16 ms, far more than a tap's 250 ms, before the Rider at
        // Pickup status and the wait clock are checked.
        settle(1200)
        assertShown("Rider at Pickup")
        assertShown("⏱ Rider waiting", substring = true)

        // Cancelling takes three taps in this order: open the dialog, pick a listed reason,
        // confirm. The repository is then read directly, and its quick note joins the role and the
        // chosen reason.
        tag("track_cancel_btn").tap()
        text("Rider is taking too long").tap()
        tag("cancel_confirm_btn").tap()
        val cancelled = repo.orders.value.first { it.orderId == order.orderId }
        assertEquals(OrderStatus.CANCELLED, cancelled.orderStatus)
        assertEquals("Cancelled (CUSTOMER): Rider is taking too long", cancelled.latestRiderQuickNote)
        assertShown("❌ Order #${order.orderId} cancelled: Rider is taking too long")
    }

    @Test
    fun notificationTapOpensTheDeliveredOrderForRatingTipDisputeAndReceipt() {
        grantAllPermissions()
        savedLogin("Ravi Kumar", "9811122233", "")
        val order = placeOrder("9811122233")
        // The order is already DELIVERED at launch, yet the app opens on step 1; only the
        // notification tap brings the order up.
        riderMoves(order.orderId, OrderStatus.DELIVERED)
        launch()
        assertShown("Step 1 • Route & Vehicle")

        FcmOrderNotificationManager.triggerInAppNotificationTap(order.orderId, "CUSTOMER", "DELIVERED", "📦 Order delivered")
        settle()
        assertShown("📦 Order delivered")
        assertShown("Active Order #${order.orderId}")
        assertShown("Delivered & Settled")
        tag("customer_post_delivery_motivation").assertExists()

        tag("rating_star_4").tap()
        text("Polite").tap()
        typeInto("rating_comment", "Careful with the box")
        tag("rating_tip_50").tap()
        // The submitted feedback is read back from RiderFeedbackManager: 4 stars, only the Polite
        // tag, and the 50 tip chip stored as 50.
        tag("rating_submit_btn").tap()
        val feedback = RiderFeedbackManager.feedbackByOrder.value[order.orderId]!!
        assertEquals(4, feedback.starRating)
        assertEquals(listOf("Polite"), feedback.complimentTags)
        assertEquals(50, feedback.tipAmountInr)

        typeInto("dispute_reason", "Box corner was crushed")
        tag("dispute_submit_btn").tap()
        val dispute = QuickDeliveryOperationsManager.disputeRecords.value.first { it.orderId == order.orderId }
        assertEquals("Box corner was crushed", dispute.reason)

        // The receipt file is named QuickDelivery_Receipt_<orderId>.pdf, and sharing it must be
        // the next activity Robolectric recorded, a chooser.
        tag("track_invoice_btn").tap()
        assertShown("📄 Receipt QuickDelivery_Receipt_${order.orderId}.pdf ready to share")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun historyFiltersSearchesBooksAgainAndSharesAReceipt() {
        grantAllPermissions()
        savedLogin("Meera Nair", "9822113344", "meera@mail.example")
        // Two orders for the same customer, one delivered in Indiranagar and one active in
        // Whitefield. Each filter and search below hides exactly one of them.
        val delivered = placeOrder("9822113344", drop = "45, Green Towers, Indiranagar, 560038")
        riderMoves(delivered.orderId, OrderStatus.DELIVERED)
        val active = placeOrder("9822113344", drop = "8, Palm Court, Whitefield, 560066", dropLat = 12.9698)
        launch()

        tag("customer_tab_4").tap()
        assertShown("#${delivered.orderId} • ${delivered.createdAt}")
        tag("history_view_all_btn").tap()
        tag("history_order_${active.orderId}").assertExists()
        // The past filter keeps the delivered order and drops the active one. All brings both back
        // before the search is tried.
        tag("history_filter_past").tap()
        tag("history_order_${active.orderId}").assertDoesNotExist()
        tag("history_order_${delivered.orderId}").assertExists()
        tag("history_filter_all").tap()
        // Search matches the drop address: Whitefield leaves only the active order, and unmatched
        // text shows the empty card. Clearing the field restores the list, so the delivered
        // order's receipt and book-again buttons exist again.
        typeInto("history_search_field", "Whitefield")
        tag("history_order_${delivered.orderId}").assertDoesNotExist()
        tag("history_order_${active.orderId}").assertExists()
        typeInto("history_search_field", "no such place")
        tag("customer_order_history_empty_card").assertExists()
        typeInto("history_search_field", "")

        tag("history_receipt_${delivered.orderId}").tap()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        // Book again leaves the history and fills step 1 from the delivered order: the building
        // and area from its addresses, and the note from its package description.
        tag("history_book_again_${delivered.orderId}").tap()
        tag("customer_order_history_screen").assertDoesNotExist()
        assertShown("Step 1 • Route & Vehicle")
        tag("pickup_building").assertTextContains("Lotus Apartments")
        tag("drop_area").assertTextContains("Indiranagar")
        tag("parcel_note").assertTextContains("Documents")
    }
}
