/*
 * Renders the body of an admin order card in Jetpack Compose. It shows a header with the order,
 * customer and rider summary beside a status pill, then a one-line pickup-to-drop route, and, for
 * orders neither delivered nor cancelled, an OTP panel. The card composable passes its palette,
 * status colour, context and repository straight down to the status chip and the auth panel. In
 * that panel, the authenticate button runs the repository's rider OTP check for the current stage
 * and asks the live sync manager for an immediate sync only when that check succeeds. The
 * auto-step button just hands off to the caller's callback.
 */
package com.example.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.repository.SharedOrderRepository

/**
 * The caller supplies isDelivered, isCancelled and statusColor, and they are used as given rather
 * than derived from order.orderStatus. They must therefore agree with the status, or the panel
 * visibility and pill colour can disagree with the status title.
 */
@Composable
internal fun OrderCardColumnContent(
    order: CustomerOrder,
    palette: AdminExecColors,
    isDelivered: Boolean,
    isCancelled: Boolean,
    hasSensitivePiiPermission: Boolean,
    statusColor: Color,
    context: Context,
    repository: SharedOrderRepository,
    onExecuteAutoStepNow: () -> Unit
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this text column whatever width is left after the status pill and
            // chevron. Long names are then cut with an ellipsis instead of pushing the pill off
            // the card.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The phone is not shown raw. It goes through maskPhoneForAdmin together with
                // hasSensitivePiiPermission, and that function decides what appears in the
                // brackets.
                Text(
                    "#" + order.orderId + " • " + order.customerName + " (" +
                            maskPhoneForAdmin(order.customerPhone, hasSensitivePiiPermission) + ")",
                    color = palette.textPrimary,
                    fontWeight = FontWeight.ExtraBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall
                )
                // A null assignedRiderName shows "Searching". The "80%" text is a fixed label
                // placed beside riderEarning; nothing here computes that share.
                Text(
                    order.vehicleType.title + " • Rider: " +
                            (order.assignedRiderName ?: "Searching") +
                            " • " + order.totalAmount + " (80% " + order.riderEarning + ")",
                    color = palette.textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A 999.dp corner radius is larger than half the pill's height, so both ends come
                // out fully round. The background is the status colour at 14% alpha behind the
                // full-colour text.
                Surface(shape = RoundedCornerShape(999.dp), color = statusColor.copy(alpha = 0.14f)) {
                    OrderStatusChipContent(order, statusColor)
                }
                Icon(Icons.Default.ChevronRight, "Open Order Details", Modifier.size(18.dp), tint = palette.textSecondary)
            }
        }
        // Only the text before the first comma of each address is shown, so "12 Market St, Area,
        // City" becomes "12 Market St". An address with no comma is shown whole, because
        // substringBefore returns the full string when the delimiter is missing.
        Text(
            order.pickupAddress.fullAddress.substringBefore(",") +
                    " → " + order.dropAddress.fullAddress.substringBefore(","),
            color = palette.accentTeal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
        // Finished orders get no OTP panel, so neither action can be fired from this card on a
        // delivered or cancelled order.
        if (!isDelivered && !isCancelled) {
            val latestNote = order.latestRiderQuickNote
            // Highlight the panel when the rider's latest note asks for OTP authorization.
            val authRequested = latestNote != null && latestNote.contains("OTP Auth", true)
            // When a note asks for OTP auth, both the fill and the border switch to amber tones.
            // Otherwise the panel keeps the palette's subtle surface and hairline border.
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = if (authRequested) Color(0xFFFEF3C7) else palette.surfaceSubtle,
                border = BorderStroke(1.dp, if (authRequested) palette.accentAmber else palette.hairlineBorder)
            ) {
                OrderAuthActionsContent(
                    order,
                    palette,
                    authRequested,
                    context,
                    repository,
                    onExecuteAutoStepNow
                )
            }
        }
    }
}

/** Text of an order's status pill: the status title in the status colour. */
@Composable
internal fun OrderStatusChipContent(order: CustomerOrder, statusColor: Color) {
    Text(
        text = order.orderStatus.displayTitle,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = statusColor,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold
    )
}

/**
 * OTP auth panel of an open order: the rider's note when it asks for OTP auth, both OTPs, and two
 * actions. "Authenticate OTP" verifies the stage's OTP for the assigned rider (the drop OTP once
 * the parcel is picked up or in transit, else the pickup OTP), so the rider's screen moves on, and
 * syncs; a refusal shows its message. "Execute Auto Step" runs onExecuteAutoStepNow.
 */
@Composable
internal fun OrderAuthActionsContent(
    order: CustomerOrder,
    palette: AdminExecColors,
    authRequested: Boolean,
    context: Context,
    repository: SharedOrderRepository,
    onExecuteAutoStepNow: () -> Unit
) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // OrderCardColumnContent computes authRequested as false whenever latestRiderQuickNote is
        // null, so this line never prints a null note.
        if (authRequested) {
            Text(
                "🔔 " + order.latestRiderQuickNote,
                color = palette.accentAmber,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Both codes are listed together whichever stage the order is in; only the button below
        // picks one of them.
        Text(
            "Pickup OTP: " + order.pickupOtp + " • Drop OTP: " + order.deliveryOtp,
            color = palette.textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    val result = if (order.orderStatus == OrderStatus.PICKED_UP || order.orderStatus == OrderStatus.IN_TRANSIT) {
                        repository.verifyDeliveryOtpByRider(order.orderId, order.deliveryOtp, order.assignedRiderId)
                    } else {
                        repository.verifyPickupOtpByRider(order.orderId, order.pickupOtp, order.assignedRiderId)
                    }
                    if (result.isSuccess) {
                        // The sync runs only after a successful verification. A failed result
                        // instead shows its exception message as a short toast, and a success
                        // shows no message.
                        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
                    }
                    result.exceptionOrNull()?.let { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("Authenticate OTP", style = MaterialTheme.typography.labelSmall)
            }
            // The button calls onExecuteAutoStepNow directly, with no status check or sync here,
            // so any such work belongs to the callback.
            Button(
                onClick = onExecuteAutoStepNow,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = palette.accentTeal)
            ) {
                Text("Execute Auto Step", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
