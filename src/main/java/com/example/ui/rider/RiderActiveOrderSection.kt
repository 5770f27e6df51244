@file:OptIn(ExperimentalLayoutApi::class)

package com.example.ui.rider

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.cloud.DeliveryProofAndGpsManager
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.OrderStatus
import com.example.data.model.RiderProfile
import com.example.data.repository.RiderRepository
import com.example.rider.screens.QuickMessageAction
import com.example.ui.components.DirectDialPadCallButton
import com.example.ui.components.OrderLiveChatManager
import com.example.ui.components.RiderFeedbackManager
import com.example.ui.components.RiderOrderTransferFacilityCard
import com.example.ui.components.submitRiderDeliveryProof
import com.example.ui.components.submitPickupProof
import com.example.ui.theme.PrimaryTeal
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
internal fun LazyItemScope.RiderActiveOrdersSection(
    state: RiderScreenState,
    rider: RiderProfile?,
    activeOrders: List<CustomerOrder>,
    cameraActions: RiderCameraActions
) {
    val itemScope = this
    // Location for the live GPS update: asked once, then the order waiting for it is updated.
    val gpsOrderId = remember { mutableStateOf<String?>(null) }
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
        val orderId = gpsOrderId.value
        if (perms.values.any { it } && orderId != null) {
            state.scope.launch {
                fetchLiveGpsForOrder(state.context, state.orderLiveGpsMap, orderId, rider, state.repository, state.riders, state.isErrorBanner, state.statusMessage)
            }
        }
    }
    val updateGps: (String) -> Unit = { orderId ->
        gpsOrderId.value = orderId
        if (DeliveryProofAndGpsManager.hasLocationPermission(state.context)) {
            state.scope.launch {
                fetchLiveGpsForOrder(state.context, state.orderLiveGpsMap, orderId, rider, state.repository, state.riders, state.isErrorBanner, state.statusMessage)
            }
        } else {
            locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
    RiderSectionCard(title = "Active Orders", testTag = "rider_active_orders_section") {
        if (activeOrders.isEmpty()) {
            Text("No active order. Accept an offer to start a trip.", style = MaterialTheme.typography.bodySmall)
        }
        activeOrders.forEach { order ->
            key(order.orderId) {
                itemScope.RiderActiveOrderCard(state, rider, order, activeOrders, cameraActions, updateGps)
            }
        }
    }
}

@Composable
private fun LazyItemScope.RiderActiveOrderCard(
    state: RiderScreenState,
    rider: RiderProfile?,
    order: CustomerOrder,
    activeOrders: List<CustomerOrder>,
    cameraActions: RiderCameraActions,
    updateGps: (String) -> Unit
) {
    val itemScope = this
    val isBeforePickup = order.orderStatus == OrderStatus.RIDER_ASSIGNED || order.orderStatus == OrderStatus.ARRIVED_AT_PICKUP
    val isInTransit = order.orderStatus == OrderStatus.PICKED_UP || order.orderStatus == OrderStatus.IN_TRANSIT
    val isDelivered = order.orderStatus == OrderStatus.DELIVERED
    val isCod = order.paymentMethod == CustomerPaymentMethod.CASH_ON_DELIVERY
    val pickupOtp = remember { mutableStateOf("") }
    val senderName = remember { mutableStateOf("") }
    val pickupSignature = remember { mutableStateOf("") }
    val dropOtp = remember { mutableStateOf("") }
    val receiverName = remember { mutableStateOf("") }
    val dropSignature = remember { mutableStateOf("") }
    val navigation by RiderMapNavigationManager.activeSession.collectAsState()
    val tipsByOrder by RiderFeedbackManager.tipsByOrder.collectAsState()

    Card(
        modifier = Modifier.fillMaxWidth().testTag("rider_active_order_${order.orderId}"),
        colors = CardDefaults.cardColors(containerColor = riderCardTint(Color(0xFFF0FDFA))),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("📦 Order #${order.orderId} • ${order.orderStatus.displayTitle}", fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onSurface)
            Text("👤 ${order.customerName} • ${order.paymentMethod.shortBadge} • ${order.totalAmount} • Earning: ${order.riderEarning}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
            Text("📍 Pickup: ${order.pickupAddress.fullAddress} (${order.pickupAddress.landmark})", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
            Text("🏁 Drop: ${order.dropAddress.fullAddress} (${order.dropAddress.landmark})", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
            order.latestRiderQuickNote?.let { Text("📝 $it", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

            if (!isDelivered) {
                // Navigation to pickup before the parcel is collected, to drop after.
                val target = if (isBeforePickup) RiderNavigationTargetType.PICKUP else RiderNavigationTargetType.DROP
                Button(
                    onClick = {
                        val session = RiderMapNavigationManager.startDirectNavigationForOrder(order, target)
                        val launched = RiderMapNavigationManager.launchExternalGoogleMapsTurnByTurn(
                            state.context, session.targetLat, session.targetLng, session.targetAddress
                        )
                        if (launched) state.showStatus("🧭 ${session.targetType.label}: ${session.targetAddress}")
                        else state.showError("🧭 ${session.targetType.label}: ${session.targetAddress}")
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryTeal),
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (isBeforePickup) "🧭 Navigate to Pickup" else "🧭 Navigate to Drop") }
                navigation?.takeIf { it.orderId == order.orderId && it.isNavigationActive }?.let { session ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "🧭 ${session.targetType.label}: ${session.targetAddress} (${session.targetLandmark})",
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.weight(1f)
                        )
                        OutlinedButton(onClick = { RiderMapNavigationManager.closeNavigationSession() }) { Text("Close") }
                    }
                }
            }

            if (isBeforePickup) {
                RiderPickupWaitRow(state, order, rider)
                HorizontalDivider()
                Text("Pickup Verification", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                if (!isCod) {
                    OutlinedTextField(value = pickupOtp.value, onValueChange = { pickupOtp.value = it }, label = { Text("Pickup OTP") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                OutlinedTextField(value = senderName.value, onValueChange = { senderName.value = it }, label = { Text("Sender Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                RiderSignaturePad(title = "Sender Signature", svgState = pickupSignature, testTag = "rider_pickup_signature_${order.orderId}")
                Button(
                    onClick = {
                        PickupVerificationHandler(
                            order, state.repository, state.isErrorBanner, state.statusMessage, rider,
                            state.orderPhotoProofMap, state.context, state.riderDisplayName, state.riderPickupMotivationMessage
                        ).invoke(pickupOtp.value, senderName.value, pickupSignature.value)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("✅ Verify Pickup") }
            }

            if (isInTransit) {
                HorizontalDivider()
                Text("Drop Verification", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                if (!isCod) {
                    OutlinedTextField(value = dropOtp.value, onValueChange = { dropOtp.value = it }, label = { Text("Drop OTP") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                OutlinedTextField(value = receiverName.value, onValueChange = { receiverName.value = it }, label = { Text("Receiver Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                RiderSignaturePad(title = "Receiver Signature", svgState = dropSignature, testTag = "rider_drop_signature_${order.orderId}")
                Button(
                    onClick = {
                        val riderTips = activeOrders.filter { it.assignedRiderId == rider?.riderId }.sumOf { tipsByOrder[it.orderId] ?: 0 }
                        DeliveryVerificationHandler(
                            order, state.repository, state.isErrorBanner, state.statusMessage, rider,
                            state.orderPhotoProofMap, state.context, riderTips, state.riderDisplayName,
                            activeOrders.any { it.orderId != order.orderId && it.orderStatus in RiderActiveOrderStatuses },
                            state.riders, state.showSuspendedDialog, state.showAutoOfflineAlert
                        ).invoke(dropOtp.value, receiverName.value, dropSignature.value)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("✅ Verify Drop") }
            }

            // Proof photo with the GPS watermark, for the stage the order is in.
            HorizontalDivider()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = {
                    cameraActions.pendingCameraUse.value = "proof"
                    CameraCaptureAction(order, state.context, cameraActions.proofCameraLauncher, cameraActions.cameraPermissionLauncher, state.activePhotoOrderId).invoke()
                }) { Text("📸 Proof Photo") }
                OutlinedButton(onClick = { updateGps(order.orderId) }) { Text("📍 Live GPS") }
            }
            state.orderPhotoBitmapMap[order.orderId]?.let { bmp ->
                Image(bitmap = bmp.asImageBitmap(), contentDescription = "Proof Photo", modifier = Modifier.height(90.dp))
            }
            state.orderPhotoProofMap[order.orderId]?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = Color(0xFF047857)) }
            state.orderLiveGpsMap[order.orderId]?.let { Text("📍 $it", style = MaterialTheme.typography.labelSmall) }

            if (isInTransit || isDelivered) {
                RiderProofUploadRow(
                    state = state,
                    order = order,
                    label = "⬆️ Upload Pickup Proof",
                    upload = { photo, isSubmitting, error ->
                        submitPickupProof(
                            RiderRepository.getInstance(), order,
                            if (isCod) order.pickupOtp else pickupOtp.value,
                            pickupSignature.value, photo, photo, senderName, isSubmitting,
                            { proof -> state.showStatus("⬆️ ${proof.packagePhotoSummary} • ${proof.senderName} • ${proof.capturedAt}") },
                            error
                        )
                    }
                )
            }
            if (isDelivered) {
                RiderProofUploadRow(
                    state = state,
                    order = order,
                    label = "⬆️ Upload Delivery Proof",
                    upload = { photo, isSubmitting, error ->
                        submitRiderDeliveryProof(
                            order, RiderRepository.getInstance(),
                            if (isCod) order.deliveryOtp else dropOtp.value,
                            dropSignature.value, photo, photo, receiverName, isSubmitting,
                            { proof -> state.showStatus("⬆️ ${proof.deliveryPhotoSummary} • ${proof.recipientName} • ${proof.capturedAt}") },
                            error
                        )
                    }
                )
                RiderRateCustomerCard(state, rider, order)
                Button(
                    onClick = {
                        ArchiveCompletedOrderHandler(
                            state.archivedOrderPrefs, state.orderPhotoProofMap, state.orderPhotoBitmapMap, state.orderLiveGpsMap,
                            state.context, state.archivedCompletedOrderIds, state.riderPickupMotivationMessage,
                            state.isErrorBanner, state.statusMessage
                        ).invoke(order.orderId)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669)),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("🏁 Order Delivered") }
            }

            if (!isDelivered) {
                HorizontalDivider()
                Text("Quick Messages", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OrderLiveChatManager.riderQuickReplies.forEach { reply ->
                        AssistChip(
                            onClick = { rider?.let { QuickMessageAction(state.repository, order, it, state.isErrorBanner, state.statusMessage).invoke(reply) } },
                            label = { Text(reply, style = MaterialTheme.typography.labelSmall) }
                        )
                    }
                }
                RiderOrderChatPanel(state, rider, order)
                DirectDialPadCallButton(
                    stackOrOrderId = order.orderId,
                    senderRole = "RIDER",
                    senderName = state.riderDisplayName.value,
                    targetRole = "CUSTOMER",
                    targetName = order.customerName,
                    numberStr = order.customerPhone,
                    testTagPrefix = "rider_call_customer_${order.orderId}"
                )
                OutlinedButton(
                    onClick = {
                        RiderAdminSyncAuthRequest(itemScope, state.context, order, state.repository, state.riderDisplayName, state.isErrorBanner, state.statusMessage)
                            .invoke(if (isBeforePickup) "Pickup" else "Drop")
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (isBeforePickup) "🔔 Request Admin Sync-Auth (Pickup OTP)" else "🔔 Request Admin Sync-Auth (Drop OTP)") }
                if (isBeforePickup && rider != null) {
                    OutlinedButton(
                        onClick = {
                            state.repository.releaseAssignedOrderBeforePickup(order.orderId, rider.riderId, "Released by rider before pickup")
                                .onSuccess {
                                    QuickDeliveryOperationsManager.clearWaitTimerForOrder(state.context, order.orderId)
                                    state.showStatus("↩️ Order #${it.orderId}: ${it.orderStatus.displayTitle} • ${it.latestRiderQuickNote.orEmpty()}")
                                }
                                .onFailure { state.showError(it.message) }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("↩️ Release Order (Before Pickup)") }
                }
                if (rider != null) {
                    RiderOrderTransferFacilityCard(
                        orderId = order.orderId,
                        currentRiderId = rider.riderId,
                        onOrderTransferred = { record ->
                            // The order goes on to the backup rider's profile, as an admin reassignment does.
                            state.repository.riders.value.firstOrNull { it.riderId == record.toRiderId }
                                ?.let { QuickDeliveryOperationsManager.reassignOrderToRider(state.context, state.repository, record.orderId, it) }
                            state.showStatus("🔄 Order #${record.orderId} → ${record.toRiderName} (${record.reason})")
                        }
                    )
                }
            }
        }
    }
}

/** Reached-pickup check-in and the wait timer with its fee once the free minutes are used. */
@Composable
private fun RiderPickupWaitRow(state: RiderScreenState, order: CustomerOrder, rider: RiderProfile?) {
    val waitStarts by QuickDeliveryOperationsManager.waitTimerStartByOrder.collectAsState()
    val flags by QuickDeliveryOperationsManager.remoteFeatureFlags.collectAsState()
    val startedAt = waitStarts[order.orderId]
    if (order.orderStatus == OrderStatus.RIDER_ASSIGNED || startedAt == null) {
        OutlinedButton(
            onClick = {
                val name = rider?.name ?: state.riderDisplayName.value
                QuickDeliveryOperationsManager.markRiderReachedPickupGate(state.context, state.repository, order.orderId, name)
                QuickDeliveryOperationsManager.startWaitTimerAtPickup(state.context, state.repository, order.orderId)
                state.showStatus("📍 $name • ${OrderStatus.ARRIVED_AT_PICKUP.displayTitle} (#${order.orderId})")
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("📍 Reached Pickup") }
    }
    if (startedAt != null) {
        var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
        var ticks by remember { mutableIntStateOf(0) }
        LaunchedEffect(order.orderId, ticks) {
            delay(1000)
            nowMs = System.currentTimeMillis()
            if (ticks < 3600) ticks += 1
        }
        val info = QuickDeliveryOperationsManager.computeWaitFeeInfo(order.orderId, flags, nowMs)
        if (info != null) {
            Text(
                "⏳ Waiting %d:%02d • Free %d min • Wait fee ₹%d".format(
                    Locale.US, info.elapsedSeconds / 60, info.elapsedSeconds % 60, info.freeSeconds / 60, info.waitFeeInr
                ),
                style = MaterialTheme.typography.labelMedium,
                color = Color(0xFFB45309),
                modifier = Modifier.testTag("rider_wait_timer_${order.orderId}")
            )
        }
    }
}

@Composable
private fun RiderProofUploadRow(
    state: RiderScreenState,
    order: CustomerOrder,
    label: String,
    upload: suspend (photo: MutableState<String>, isSubmitting: MutableState<Boolean>, error: MutableState<String?>) -> Unit
) {
    val isSubmitting = remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = {
            val photo = mutableStateOf(state.orderPhotoProofMap[order.orderId].orEmpty())
            val error = mutableStateOf<String?>(null)
            isSubmitting.value = true
            state.scope.launch {
                upload(photo, isSubmitting, error)
                error.value?.let { state.showError(it) }
            }
        },
        enabled = !isSubmitting.value,
        modifier = Modifier.fillMaxWidth()
    ) { Text(label) }
}

@Composable
private fun RiderRateCustomerCard(state: RiderScreenState, rider: RiderProfile?, order: CustomerOrder) {
    val ratings by RiderFeedbackManager.customerRatingsByOrder.collectAsState()
    val existing = ratings[order.orderId]
    if (existing != null) {
        Text("⭐ ${existing.starRating}/5 • ${order.customerName} • ${existing.behaviorTags.joinToString()}", style = MaterialTheme.typography.labelSmall)
        return
    }
    var stars by remember { mutableIntStateOf(5) }
    val tags = remember { mutableStateOf(setOf<String>()) }
    val comment = remember { mutableStateOf("") }
    Text("Rate ${order.customerName}", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
    Row {
        (1..5).forEach { n ->
            Text(
                text = if (n <= stars) "★" else "☆",
                color = Color(0xFFF59E0B),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .padding(2.dp)
                    .semantics { contentDescription = "Rate $n" }
                    .clickable { stars = n }
            )
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        RiderFeedbackManager.availableCustomerBehaviorTags.forEach { tag ->
            FilterChip(
                selected = tag in tags.value,
                onClick = { tags.value = if (tag in tags.value) tags.value - tag else tags.value + tag },
                label = { Text(tag, style = MaterialTheme.typography.labelSmall) }
            )
        }
    }
    OutlinedTextField(value = comment.value, onValueChange = { comment.value = it }, label = { Text("Comment") }, modifier = Modifier.fillMaxWidth())
    OutlinedButton(onClick = {
        val rating = RiderFeedbackManager.submitCustomerRatingByRider(
            state.context, order.orderId, rider?.riderId ?: order.assignedRiderId.orEmpty(),
            rider?.name ?: state.riderDisplayName.value, order.customerName, stars, tags.value.toList(), comment.value
        )
        state.showStatus("⭐ ${rating.starRating}/5 • ${rating.customerName} • ${rating.submittedAt}")
    }) { Text("Submit Rating") }
}
