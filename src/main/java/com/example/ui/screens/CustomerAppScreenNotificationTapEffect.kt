/*
 * Handles a pending notification tap: it closes the booking, history, options and support
 * overlays, picks the order and step to show, requests an immediate sync, sets a non-error banner
 * and scrolls the main list to the top. With no pending tap it returns before touching any state.
 * The tap is consumed last, by its sequence number, so an exception before that point leaves it
 * pending.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.model.CustomerOrder
import com.example.ui.components.FcmOrderNotificationManager
import com.example.ui.components.NotificationTapNavigationEvent

internal suspend fun customerAppScreenNotificationTapEffect(
    customerOrders: List<CustomerOrder>,
    activeOrder: CustomerOrder?,
    context: Context,
    pendingNotificationTap: State<NotificationTapNavigationEvent?>,
    showBookingConfirmationScreen: MutableState<Boolean>,
    showOrderHistoryScreen: MutableState<Boolean>,
    showCustomerTopOptionsDialog: MutableState<Boolean>,
    showCustomerSupportTicketDialog: MutableState<Boolean>,
    selectedTrackingOrderId: MutableState<String?>,
    currentStep: MutableIntState,
    isErrorBanner: MutableState<Boolean>,
    statusBanner: MutableState<String?>,
    customerMainListState: LazyListState
) {
    val tap = pendingNotificationTap.value ?: return
    val tapOrderId = tap.orderId.trim()
    showBookingConfirmationScreen.value = false
    showOrderHistoryScreen.value = false
    showCustomerTopOptionsDialog.value = false
    showCustomerSupportTicketDialog.value = false

    // The trimmed tap id matches order ids ignoring case, so "ab12" finds "AB12"; a blank id never
    // matches.
    val matchedOrder = if (tapOrderId.isNotBlank()) {
        customerOrders.firstOrNull { order -> order.orderId.equals(tapOrderId, ignoreCase = true) }
    } else {
        null
    }

    // A matched order becomes the tracked order at step 3. An unmatched tap with an active order
    // also opens step 3 but keeps the existing selection. Otherwise the screen goes to step 1.
    if (matchedOrder != null) {
        selectedTrackingOrderId.value = matchedOrder.orderId
        currentStep.intValue = 3
    } else if (activeOrder != null) {
        currentStep.intValue = 3
    } else {
        currentStep.intValue = 1
    }

    MultiPhoneLiveSyncManager.triggerImmediateSync(context)
    isErrorBanner.value = false
    // The tap's title wins, then an order-specific message, then a generic one.
    statusBanner.value = when {
        tap.title.isNotBlank() -> tap.title
        tapOrderId.isNotBlank() -> "📦 Opened live tracking for Order #$tapOrderId"
        else -> "🔔 Notification opened"
    }

    // A failed scroll must not keep the tap from being consumed.
    runCatching {
        customerMainListState.animateScrollToItem(0)
    }
    FcmOrderNotificationManager.consumeNotificationTap(tap.eventSeq)
}
