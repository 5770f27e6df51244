/*
 * Renders one customer's card in an admin moderation list and sends both action buttons through
 * one callback. Invoking the class lays out a header with name, id and status, then contact and
 * penalty lines, optional rider feedback and an action row. Each button passes the customer id, a
 * target suspension flag, a penalty flag and the comma-joined order ids of at-fault deliveries,
 * and the caller acts on them.
 */
package com.example.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.CustomerProfile
import com.example.ui.theme.DarkTeal

/**
 * The ACTIVE label and the reinstate button both use this colour, so the two greens match.
 */
private val SuccessGreen = Color(0xFF059669)

// Card body for one customer in the admin moderation list: status, contact, penalty info and moderation actions.
internal class AdminCustomerCardContent(
    private val cust: CustomerProfile,
    private val onModerateCustomer: (String, Boolean, Boolean, String) -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("${cust.name} (${cust.customerId})", fontWeight = FontWeight.Bold)
                Text(
                    if (cust.isSuspended) "SUSPENDED" else "ACTIVE",
                    color = if (cust.isSuspended) Color.Red else SuccessGreen,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                "Mobile: +91-${cust.mobileNumber} • Email: ${cust.email}",
                style = MaterialTheme.typography.bodySmall
            )
            // toInt truncates toward zero, so a penalty of 49.99 shows as ₹49.
            Text(
                "Cancellations: ${cust.cancellationCount} • Penalty Due: ₹${cust.penaltyAmountInr.toInt()} • Rating: ${cust.behaviorRating}★",
                style = MaterialTheme.typography.bodySmall
            )
            // When the note is null, no feedback line is drawn.
            cust.lastRiderFeedbackNote?.let { note ->
                Text(
                    "Last Rider Feedback: $note",
                    style = MaterialTheme.typography.labelSmall,
                    color = DarkTeal
                )
            }

            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The second argument flips the suspension, so a suspended customer gets false and
                // an active one gets true. The third is true while any penalty is owed. At-fault
                // orders A1 and B2 are sent as "A1,B2", or as an empty string when there are none.
                Button(
                    onClick = { onModerateCustomer(cust.customerId, !cust.isSuspended, cust.penaltyAmountInr > 0, cust.customerAtFaultDeliveries.joinToString(",") { it.orderId }) },
                    modifier = Modifier.testTag("toggle_suspend_${cust.customerId}"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (cust.isSuspended) SuccessGreen else Color(0xFFB91C1C)
                    )
                ) {
                    Text(if (cust.isSuspended) "Reinstate User" else "Suspend + Ban Loyalty Discounts")
                }
                // This button appears only for a positive penalty. It keeps the current suspension
                // state and passes false as the penalty flag.
                if (cust.penaltyAmountInr > 0.0) {
                    OutlinedButton(
                        onClick = { onModerateCustomer(cust.customerId, cust.isSuspended, false, cust.customerAtFaultDeliveries.joinToString(",") { it.orderId }) }
                    ) {
                        Text("Zero Penalty", color = Color(0xFFD0021B))
                    }
                }
            }
        }
    }
}
