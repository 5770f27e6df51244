/*
 * Composes three parts of the rider screen from shared singletons and the RiderScreenState passed
 * in. The chat panel collects OrderLiveChatManager's per-order message and sync-status maps, loads
 * the store and binds its realtime listener whenever the order id changes, and sends through the
 * same manager. The safety section picks the first in-trip order for SOS, lets the battery card
 * reject and auto-reassign an order through AutomatedFairRiderAssignmentEngine, and reports
 * outcomes in the shared banner. The notifications section hands one active order to the
 * notification center card with the rider role.
 */
package com.example.ui.rider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.CustomerOrder
import com.example.data.model.RiderProfile
import com.example.security.RiderBatteryPowerMonitorCard
import com.example.security.RiderOverspeedSafetyCard
import com.example.ui.components.FcmRealtimeNotificationCenterCard
import com.example.ui.components.FcmTargetAppRole
import com.example.ui.components.OrderLiveChatManager
import com.example.ui.components.SosSafetyTriggerButtonAndBanner
import com.example.ui.theme.PrimaryTeal
import java.util.Locale

/** The order's live chat with the customer: the latest messages and a send field. */
@Composable
internal fun RiderOrderChatPanel(state: RiderScreenState, rider: RiderProfile?, order: CustomerOrder) {
    // Both flows hold maps keyed by order id; the panel reads only its own order's entry from
    // each.
    val messagesByOrder by OrderLiveChatManager.messagesByOrder.collectAsState()
    val syncStatus by OrderLiveChatManager.firestoreSyncStatusByOrder.collectAsState()
    // The draft lives only while this panel is composed; it is not saved across configuration
    // changes.
    val draft = remember { mutableStateOf("") }
    // Keyed on the order id, so the store load and the listener binding run again, in that order,
    // when the panel is shown for another order.
    LaunchedEffect(order.orderId) {
        OrderLiveChatManager.ensureLoaded(state.context)
        OrderLiveChatManager.bindFirestoreRealtimeListener(state.context, order)
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.testTag("rider_chat_${order.orderId}")) {
        Text("💬 Chat with ${order.customerName}", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        syncStatus[order.orderId]?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = PrimaryTeal) }
        // Only the last six messages are shown, and an order with no entry shows none. Messages
        // whose senderRole is "RIDER" get the teal tint.
        messagesByOrder[order.orderId].orEmpty().takeLast(6).forEach { msg ->
            Text(
                "${msg.senderName} (${msg.timestampLabel}): ${msg.messageText}",
                style = MaterialTheme.typography.bodySmall,
                color = if (msg.senderRole == "RIDER") Color(0xFF0F766E) else MaterialTheme.colorScheme.onSurface
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                label = { Text("Message") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // Sends with role "RIDER" and the profile name, or the screen's display name when no
            // rider is selected; the draft is cleared after the call whatever it returned.
            OutlinedButton(onClick = {
                OrderLiveChatManager.sendChatMessage(state.context, order, "RIDER", rider?.name ?: state.riderDisplayName.value, draft.value)
                draft.value = ""
            }) { Text("Send") }
        }
    }
}

@Composable
internal fun RiderSafetySection(state: RiderScreenState, rider: RiderProfile?, activeOrders: List<CustomerOrder>) {
    // Keeps only RiderActiveOrderStatuses, so delivered orders that are not yet archived, which
    // activeOrders may still hold, reach neither the SOS button nor the battery card.
    val inTrip = activeOrders.filter { it.orderStatus in RiderActiveOrderStatuses }
    val sosOrder = inTrip.firstOrNull()
    RiderSectionCard(title = "Safety", testTag = "rider_safety_section") {
        // With no trip the SOS id becomes "SHIFT-" plus the rider id, e.g. "SHIFT-R7", or just
        // "SHIFT-" with no rider. Coordinates use five decimals with Locale.US, so 12.9716 and
        // 77.5946 give "12.97160, 77.59460"; no rider gives an empty string.
        SosSafetyTriggerButtonAndBanner(
            orderId = sosOrder?.orderId ?: "SHIFT-${rider?.riderId.orEmpty()}",
            reporterRole = "RIDER",
            reporterName = rider?.name ?: state.riderDisplayName.value,
            fallbackGpsCoordinates = rider?.let { String.format(Locale.US, "%.5f, %.5f", it.currentLat, it.currentLng) }.orEmpty(),
            routeSummary = sosOrder?.let { "${it.pickupAddress.fullAddress} → ${it.dropAddress.fullAddress}" }.orEmpty(),
            onSosDispatched = { alert -> state.showError("🚨 SOS #${alert.alertId} • ${alert.gpsCoordinates}") }
        )
        // On a critical-battery reassignment the order is rejected for its assigned rider, or for
        // the current rider when none is set; a result with no assigned rider goes to the error
        // banner, any other to the status banner.
        RiderBatteryPowerMonitorCard(
            activeOrders = inTrip,
            onEmergencyReassignOrder = { order ->
                val result = AutomatedFairRiderAssignmentEngine.rejectOrderAndAutoReassignNext(
                    state.repository, order.orderId, order.assignedRiderId ?: rider?.riderId.orEmpty(), "Rider battery critical • Emergency reassignment"
                )
                if (result.assignedRider == null) state.showError(result.message) else state.showStatus(result.message)
            }
        )
        RiderOverspeedSafetyCard()
    }
}

@Composable
internal fun RiderNotificationsSection(activeOrder: CustomerOrder?) {
    FcmRealtimeNotificationCenterCard(
        appRole = FcmTargetAppRole.RIDER,
        activeOrder = activeOrder,
        accentColor = PrimaryTeal
    )
}
