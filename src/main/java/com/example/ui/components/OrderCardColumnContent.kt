package com.example.ui.components

import android.content.Context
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.CustomerOrder
import com.example.data.repository.SharedOrderRepository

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
            // weight(1f) gives the text column only the space left after the status chip and
            // chevron, so long names ellipsize instead of pushing those off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The phone goes through maskPhoneForAdmin, and the permission flag decides how it
                // is shown.
                Text(
                    "#" + order.orderId + " • " + order.customerName + " (" +
                            maskPhoneForAdmin(order.customerPhone, hasSensitivePiiPermission) + ")",
                    color = palette.textPrimary,
                    fontWeight = FontWeight.ExtraBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall
                )
                // A null rider name shows "Searching". The "80%" label is fixed text; riderEarning
                // is printed as given, not computed from totalAmount here.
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
                // A 999.dp corner radius gives a pill at any chip height; the fill is the status
                // colour at 14% alpha.
                Surface(shape = RoundedCornerShape(999.dp), color = statusColor.copy(alpha = 0.14f)) {
                    OrderStatusChipContent(order, statusColor)
                }
                Icon(Icons.Default.ChevronRight, "Open Order Details", Modifier.size(18.dp), tint = palette.textSecondary)
            }
        }
        // substringBefore(",") returns the whole string when there is no comma, so a comma-free
        // address shows in full; only the first segment before any comma is kept.
        Text(
            order.pickupAddress.fullAddress.substringBefore(",") +
                    " → " + order.dropAddress.fullAddress.substringBefore(","),
            color = palette.accentTeal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
        // Delivered or cancelled orders get no auth action panel.
        if (!isDelivered && !isCancelled) {
            val latestNote = order.latestRiderQuickNote
            // Highlight the panel when the rider's latest note asks for OTP authorization.
            val authRequested = latestNote != null && latestNote.contains("OTP Auth", true)
            // The note match ignores case, so "otp auth" also highlights; a null note never does.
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
