/*
 * Shows a one-time banner when the active order is still searching for a rider after a decline.
 * The decline is signalled either by rejected rider ids or by a quick note containing "Declined".
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus

internal suspend fun reportDeclinedReSearch(
    activeOrder: CustomerOrder?,
    lastAlertedDeclineKey: MutableState<String?>,
    isErrorBanner: MutableState<Boolean>,
    statusBanner: MutableState<String?>
) {
    val order = activeOrder ?: return
    val declinedRiders = order.rejectedByRiderIds.size
    val hasQuickDeclineSignal = order.orderStatus == OrderStatus.SEARCHING_RIDER &&
        (declinedRiders > 0 || order.latestRiderQuickNote?.contains("Declined", ignoreCase = true) == true)
    // For example, order 42 with 2 declines gives "42_2". A third decline makes a new key and a
    // fresh banner.
    val declineAlertKey = "${order.orderId}_$declinedRiders"
    
    if (hasQuickDeclineSignal && declineAlertKey != lastAlertedDeclineKey.value) {
        lastAlertedDeclineKey.value = declineAlertKey
        isErrorBanner.value = false
        statusBanner.value = "🔄 Order #${order.orderId}: ${order.latestRiderQuickNote?.takeIf { it.isNotBlank() } ?: "Previous rider declined"} — Searching for new nearby Rider..."
    }
}
