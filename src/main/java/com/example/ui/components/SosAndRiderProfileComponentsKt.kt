package com.example.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val TrustNavy = Color(0xFF0D1B2A)

private val TransferOrange = Color(0xFFFF6B35)

// Transfer form shown inside the animated panel of the rider order transfer card:
// the reason chips, the backup rider chips, the feedback line and the confirm button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimatedVisibilityScope.RiderOrderTransferFormContent(
    orderId: String,
    context: Context,
    currentRiderId: String,
    onOrderTransferred: (String) -> Unit,
    selectedReason: MutableState<String?>,
    selectedCandidate: MutableState<BackupRiderCandidate>,
    localFeedbackMsg: MutableState<String?>,
    expanded: MutableState<Boolean>,
    remainingThisWeek: Int
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        HorizontalDivider()
        
        // Break-down reason Input
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = Icons.Default.Build,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = TransferOrange
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "Select Reason (e.g. Gadi Kharab / Breakdown):",
                style = MaterialTheme.typography.labelMedium,
                color = TrustNavy,
                fontWeight = FontWeight.Bold
            )
        }

        // Each chip row keeps its own scroll state, so scrolling one row leaves the other in
        // place.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Tapping a selected chip sets the same value again, so a chosen reason cannot be
            // cleared from here.
            RiderOrderTransferManager.transferReasons.forEach { r ->
                FilterChip(
                    selected = selectedReason.value == r,
                    onClick = { selectedReason.value = r },
                    label = { Text(r) }
                )
            }
        }

        Text(
            text = "Select Nearby Available Rider to Transfer Order:",
            style = MaterialTheme.typography.labelMedium,
            color = TrustNavy,
            fontWeight = FontWeight.Bold
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            RiderOrderTransferManager.backupRiders.forEach { r ->
                FilterChip(
                    selected = selectedCandidate.value.riderId == r.riderId,
                    onClick = { selectedCandidate.value = r },
                    label = { Text(r.riderId) },
                    modifier = Modifier.testTag("transfer_candidate_${r.riderId}")
                )
            }
        }

        // The feedback line takes no space until a message has been set.
        localFeedbackMsg.value?.let { msg ->
            Text(
                text = msg,
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF065F46),
                fontWeight = FontWeight.Bold
            )
        }

        Button(
            onClick = {
                val target = selectedCandidate.value
                val reason = selectedReason.value
                if (reason == null) {
                    localFeedbackMsg.value = "⚠️ Select an operational reason for break-down/transfer."
                    return@Button
                }

                val success = RiderOrderTransferManager.transferOrder(
                    orderId = orderId,
                    fromRiderId = currentRiderId,
                    toRiderId = target.riderId,
                    reason = reason,
                    sendNotification = {
                        android.widget.Toast.makeText(
                            context,
                            "Transfer successful! Target rider notified of emergency transfer order.",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
                )

                if (success) {
                    // The success message is set before the panel collapses, and only the reason
                    // is reset, so the next transfer must pick a reason again but keeps the last
                    // chosen rider.
                    localFeedbackMsg.value = "✅ Success! Order transferred to ${target.riderId}."
                    onOrderTransferred(orderId)
                    expanded.value = false
                    selectedReason.value = null
                } else {
                    // Every false result from transferOrder shows this threshold message.
                    localFeedbackMsg.value = "❌ Error: Rider reached weekly transfer threshold. Request basic admin governance."
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("rider_confirm_order_transfer_btn_$orderId"),
            colors = ButtonDefaults.buttonColors(
                containerColor = TransferOrange
            )
        ) {
            // The label reads the remainingThisWeek passed in by the caller and is not recomputed
            // after a transfer, so a count of zero or below shows "Limit reached" while any
            // positive count shows, for example, "3 allowed".
            val rem = remainingThisWeek
            Text("Transfer Order To Selected Rider (${if (rem > 0) "$rem allowed" else "Limit reached"})")
        }
    }
}
