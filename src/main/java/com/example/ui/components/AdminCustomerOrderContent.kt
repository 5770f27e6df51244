/*
 * Renders one customer order as a compact, read-only admin card: a header row with id, vehicle
 * type, total and status, then a parcel-and-payment line, then a rider-and-OTP line. Every value
 * is read from the CustomerOrder passed in, and nothing is stored or changed.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.ui.theme.BrandOrange
import com.example.ui.theme.DeepNavy

@Composable
fun AdminCustomerOrderContent(order: CustomerOrder) {
    Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        // SpaceBetween pushes the summary text to the start of the full-width row and the status
        // to its end.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "#${order.orderId} • ${order.vehicleType.title} • ${order.totalAmount}",
                style = MaterialTheme.typography.labelSmall,
                color = DeepNavy,
                fontWeight = FontWeight.ExtraBold
            )
            // Only DELIVERED is drawn in FairEmerald; every other status falls back to
            // BrandOrange.
            Text(
                text = order.orderStatus.name,
                style = MaterialTheme.typography.labelSmall,
                color = if (order.orderStatus == OrderStatus.DELIVERED) FairEmerald else BrandOrange,
                fontWeight = FontWeight.Bold
            )
        }
        // Underscores in the payment method's enum name become spaces, so a name like
        // CASH_ON_DELIVERY reads "CASH ON DELIVERY".
        Text(
            text = "Parcel: ${order.packageDetails.packageType.title} (${order.packageDetails.weightKg} kg) • Payment: ${order.paymentMethod.name.replace("_", " ")}",
            style = MaterialTheme.typography.labelSmall,
            color = Color(0xFF475569)
        )
        // Name and phone fall back separately, to "Searching" and "Auto-Assigning", so either one
        // can show while the other is null.
        Text(
            text = "Rider: ${order.assignedRiderName ?: "Searching"} (${order.assignedRiderPhone ?: "Auto-Assigning"}) • Pickup OTP: ${order.pickupOtp} / Delivery OTP: ${order.deliveryOtp}",
            style = MaterialTheme.typography.labelSmall,
            color = Color(0xFF334155)
        )
    }
}
