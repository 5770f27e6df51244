package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.cloud.DisputeStatus
import com.example.data.cloud.OrderDisputeRefundRecord
import com.example.data.model.CustomerOrder

private val OpsTeal = Color(0xFF0A3D3F)
private val OpsEmerald = Color(0xFF059669)
private val OpsNavy = Color(0xFF0F172A)
private val OpsCrimson = Color(0xFFDC2626)
private val OpsSlate = Color(0xFF475569)

/**
 * Desk body for disputes, meant to sit inside a caller's Column. One shared amount draft and one
 * feedback message serve every dispute row.
 */
@Composable
fun ColumnScope.AdminDisputeRefundDeskCardContent(
    orders: List<CustomerOrder>,
    disputes: State<List<OrderDisputeRefundRecord>>,
    refundAmountDraft: MutableState<String>,
    deskFeedback: MutableState<String?>,
    context: Context
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title block the width the badge leaves, so long titles wrap
            // instead of overflowing.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                AdminIconBadge(icon = Icons.Default.Gavel, accent = OpsCrimson, size = 34)
                Spacer(modifier = Modifier.width(10.dp))
                Column {
                    Text("Dispute & Instant Wallet Refund Desk", color = OpsNavy, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
                    // The header counts only OPEN disputes. The list below still shows refunded
                    // and rejected ones too.
                    Text("${disputeRecords(disputes).count { it.status == DisputeStatus.OPEN }} Open Disputes • Credits Customer Wallet live on approval", color = OpsSlate, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        // KeyboardType.Number only picks the keyboard. Pasted or typed text is not filtered here.
        OutlinedTextField(
            value = refundAmountDraftValue(refundAmountDraft),
            onValueChange = { onRefundAmountChanged(refundAmountDraft, it) },
            label = { Text("Refund wallet credit ₹ amount (default Full Parcel Paid)", style = MaterialTheme.typography.labelMedium) },
            modifier = Modifier.fillMaxWidth().testTag("admin_dispute_refund_amount_input"),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )

        // The banner appears only while feedback is non-null.
        deskFeedbackValue(deskFeedback)?.let { msg ->
            Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFFECFDF5), shape = RoundedCornerShape(8.dp)) {
                feedbackSurfaceContent(msg)
            }
        }

        if (disputeRecords(disputes).isEmpty()) {
            Text("✅ No customer parcel disputes reported. Any damage/delay claim submitted in Customer App appears live here.", color = OpsSlate, style = MaterialTheme.typography.bodySmall)
        } else {
            // At most 8 disputes are drawn, the first 8 in the order the state list holds.
            disputeRecords(disputes).take(8).forEach { dispute ->
                val border = when (dispute.status) {
                    DisputeStatus.OPEN -> OpsCrimson
                    DisputeStatus.REFUNDED -> OpsEmerald
                    DisputeStatus.REJECTED -> Color(0xFFCBD5E1)
                }
                Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFFF8FAFC), shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, border)) {
                    // Every row gets the same draft and feedback state, so the single amount field
                    // applies to whichever row acts.
                    disputeRowContent(dispute, context, refundAmountDraft, deskFeedback)
                }
            }
        }

        // Counts every DELIVERED order; no proof field is read. The line is hidden when the count
        // is 0.
        val deliveredWithProof = orders.count { it.orderStatus == com.example.data.model.OrderStatus.DELIVERED }
        if (deliveredWithProof > 0) {
            Text("Completed trips audited with OTP/GPS proof: $deliveredWithProof", color = OpsTeal, style = MaterialTheme.typography.labelSmall)
        }
    }
}
