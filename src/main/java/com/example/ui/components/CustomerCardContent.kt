package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Renders one directory row; only the permission flag changes what is shown.
 */
@Composable
fun CustomerCardContent(
    row: CustomerDirectoryRow,
    hasSensitivePiiPermission: Boolean
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives this column only the width left after the badge surface, so long
            // names or emails shrink this side instead of pushing the badge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "${row.name} (${row.customerId})", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.ExtraBold, color = DashNavy)
                Text(
                    // Phone is masked unless the admin may view sensitive PII
                    text = "${maskPhoneForAdmin(row.phone, hasSensitivePiiPermission)} • ${row.email}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF475569)
                )
            }
            Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFF0FDFA), border = BorderStroke(1.dp, SidebarActiveTeal)) {
                CustomerSurfaceContent(row = row)
            }
        }

        // A single Text with a newline keeps pickup and drop as one block within the 8dp spacing.
        Text(
            text = "Pickup: ${row.pickupAddress}\nDrop: ${row.dropAddress}",
            style = MaterialTheme.typography.labelSmall,
            color = Color(0xFF334155)
        )
        // The customer ID goes into both the call ID and the test tag prefix, so each card's
        // button stays distinct when several customers are listed together.
        DirectDialPadCallButton(
            stackOrOrderId = "ADMIN-CUST-${row.customerId}",
            senderRole = "ADMIN",
            senderName = "Admin Control Center",
            targetRole = "CUSTOMER",
            targetName = row.name,
            numberStr = row.phone,
            testTagPrefix = "admin_call_customer_btn_${row.customerId}"
        )
    }
}
