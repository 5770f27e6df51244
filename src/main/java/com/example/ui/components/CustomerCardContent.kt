/*
 * Builds an admin's customer card: a header with the customer's name, id and contact line beside
 * an order-count badge, then the default pickup and drop addresses, then a call button.
 * CustomerCardContent does the layout, gives the badge to CustomerSurfaceContent and the phone
 * text to maskPhoneForAdmin, whose output depends only on the permission flag passed in. The call
 * button gets row.customerPhone as stored, not the masked text.
 */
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

import com.example.ui.theme.DeepNavy
import com.example.ui.theme.PrimaryTeal

@Composable
internal fun CustomerCardContent(
    row: AdminCustomerMasterRecord,
    hasSensitivePiiPermission: Boolean
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives this column all the width the badge does not need, so long names or
            // emails wrap here and the badge keeps its own size at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "${row.customerName} (${row.customerId})", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.ExtraBold, color = DeepNavy)
                Text(
                    // Phone is masked unless the admin may view sensitive PII
                    text = "${maskPhoneForAdmin(row.customerPhone, hasSensitivePiiPermission)} • ${row.customerEmail}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF475569)
                )
            }
            Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFF0FDFA), border = BorderStroke(1.dp, PrimaryTeal)) {
                CustomerSurfaceContent(row = row)
            }
        }

        Text(
            text = "Pickup: ${row.defaultPickupAddress}\nDrop: ${row.defaultDropAddress}",
            style = MaterialTheme.typography.labelSmall,
            color = Color(0xFF334155)
        )
        // Both ids come from the customer id; for id 42 they are "ADMIN-CUST-42" and
        // "admin_call_customer_btn_42", so each card's button has its own test tag.
        DirectDialPadCallButton(
            stackOrOrderId = "ADMIN-CUST-${row.customerId}",
            senderRole = "ADMIN",
            senderName = "Admin Control Center",
            targetRole = "CUSTOMER",
            targetName = row.customerName,
            numberStr = row.customerPhone,
            testTagPrefix = "admin_call_customer_btn_${row.customerId}"
        )
    }
}

// Badge of the customer card: how many orders the customer has placed.
@Composable
private fun CustomerSurfaceContent(row: AdminCustomerMasterRecord) {
    // The count is the size of customerOrders, so an empty list shows "0 Orders".
    Text(
        text = "📦 ${row.customerOrders.size} Orders",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = PrimaryTeal,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Phone number as the admin cards show it: in full with the sensitive-PII permission, else with
 * every digit but the last four replaced by X, so "+919876543210" shows as "+XXXXXXXX3210".
 */
internal fun maskPhoneForAdmin(phone: String, hasSensitivePiiPermission: Boolean): String {
    if (hasSensitivePiiPermission) return phone
    // For a phone shorter than four characters this is negative, no index falls below it, and
    // nothing is masked.
    val keepFrom = phone.length - 4
    // Non-digits such as '+', spaces or dashes stay in place but still count toward the last four
    // positions. For example, "98-7654" has keepFrom 3 and becomes "XX-7654".
    return phone.mapIndexed { i, c -> if (i < keepFrom && c.isDigit()) 'X' else c }.joinToString("")
}
