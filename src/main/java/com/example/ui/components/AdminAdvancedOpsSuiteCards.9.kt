package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.cloud.DisputeStatus
import com.example.data.cloud.OrderDisputeRefundRecord

private val OpsTeal = Color(0xFF0A3D3F)
private val OpsEmerald = Color(0xFF059669)
private val OpsNavy = Color(0xFF0F172A)
private val OpsCrimson = Color(0xFFDC2626)
private val OpsSlate = Color(0xFF475569)

// One dispute entry of the refund desk: title with status badge, customer and issue lines,
// optional proof metadata, and approve/reject actions while the dispute is still open.
@Composable
fun AdminDisputeRefundDeskEntry(
    dispute: OrderDisputeRefundRecord,
    context: Context,
    refundAmountDraft: MutableState<String>,
    deskFeedback: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("${dispute.disputeId} • Order #${dispute.orderId}", color = OpsNavy, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelLarge)
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = when (dispute.status) {
                    DisputeStatus.OPEN -> Color(0xFFFEF2F2)
                    DisputeStatus.REFUNDED -> Color(0xFFECFDF5)
                    DisputeStatus.REJECTED -> Color(0xFFF1F5F9)
                }
            ) {
                // The text colour matches on the status name string, so REJECTED and any newly
                // added status fall through to crimson without a compile error.
                Text(
                    dispute.status.name,
                    color = when (dispute.status.name) {
                        "OPEN" -> Color(0xFF92400E)
                        "REFUNDED" -> Color(0xFF059669)
                        else -> Color(0xFFDC2626)
                    },
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        Text("Customer: ${dispute.customerName} (${dispute.customerPhone}) • ${dispute.createdAtLabel}", color = OpsSlate, style = MaterialTheme.typography.labelSmall)
        Text("Issue: ${dispute.reason}", color = OpsNavy, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)

        // Blank or whitespace-only summaries hide the proof line entirely.
        if (dispute.photoProofSummary.isNotBlank()) {
            Text("📷 Proof Metadata: ${dispute.photoProofSummary}", color = OpsTeal, style = MaterialTheme.typography.labelSmall)
        }

        // Approve and reject appear only while a dispute is OPEN, so REFUNDED and REJECTED entries
        // are read-only.
        if (dispute.status == DisputeStatus.OPEN) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The dispute id in the test tag gives each entry's approve button a distinct tag.
                // The reject button has no tag.
                Button(
                    onClick = { submitRefundAction(context, dispute, refundAmountDraft, deskFeedback) },
                    modifier = Modifier.weight(1f).height(48.dp).testTag("admin_approve_refund_${dispute.disputeId}"),
                    colors = ButtonDefaults.buttonColors(containerColor = OpsEmerald)
                ) {
                    approveButtonContent(refundAmountDraft)
                }
                // Weights of 1 and 0.8 split the row 5:4, so reject is the narrower button.
                OutlinedButton(
                    onClick = { rejectDisputeAction(context, dispute, deskFeedback) },
                    modifier = Modifier.weight(0.8f).height(48.dp),
                    border = BorderStroke(1.dp, OpsCrimson)
                ) {
                    // A single line keeps the label from wrapping inside the narrower, fixed
                    // 48dp-high button.
                    Text("Reject", color = OpsCrimson, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }
}
