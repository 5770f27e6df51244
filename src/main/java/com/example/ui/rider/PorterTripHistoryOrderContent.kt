/*
 * Renders one delivered order as a padded column. A header row shows the order number, customer
 * name and earning, followed by the pickup and drop addresses and a status line. The status line
 * always says Delivered and adds a Signed mark when either sign flag is true. The two colours
 * defined here style the earning and the status line.
 */
package com.example.ui.rider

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
import com.example.ui.theme.DeepNavy

// Earning and signed-trip colours of the rider trip history.
internal val porterGreen = Color(0xFF059669)
internal val porterBlue = Color(0xFF1D4ED8)

/** Order summary block inside the trip history dialog. */
@Composable
fun PorterTripHistoryOrderContent(
    order: CustomerOrder,
    hasPickupSign: Boolean,
    hasDropSign: Boolean,
) {
    // Children sit 5dp apart inside 12dp of padding and are aligned to the start edge.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween pushes the title to the left edge and the earning to the right edge of the
        // full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Order #${order.orderId} • ${order.customerName}",
                color = DeepNavy,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "Earned: ${order.riderEarning}",
                color = porterGreen,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        Text(text = "📍 Pickup: ${order.pickupAddress.fullAddress}", color = Color(0xFF334155), style = MaterialTheme.typography.bodySmall)
        Text(text = "🏁 Drop: ${order.dropAddress.fullAddress}", color = Color(0xFF334155), style = MaterialTheme.typography.bodySmall)
        // The if-else is the right operand of +, so the Signed suffix is added only when a pickup
        // or drop sign exists: pickup false and drop true still add it, while both false add
        // nothing.
        Text(
            text = "${order.vehicleType.title} • ${order.paymentMethod.shortBadge} • Delivered ✓" +
                if (hasPickupSign || hasDropSign) " • ✍️ Signed ✓" else "",
            color = porterBlue,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
