package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import com.example.data.cloud.QuickDeliveryOperationsManager
import java.util.Locale

// Admin ops card helpers: the COD settlement ledger's rider row, its status label,
// the UTR draft change handler and the settle action handler.
// Members used here but declared elsewhere in this file:
// fun readUtrReferenceDraft(utrReferenceDraft: MutableState<String>): String
// fun writeUtrReferenceDraft(utrReferenceDraft: MutableState<String>, s: String)
// fun writeSettlementFeedback(settlementFeedback: MutableState<String>, s: String)
// @Composable fun RowScope.settleButtonContent(pendingInr: Double)

private val OpsNavy = Color(0xFF0F172A)
private val OpsEmerald = Color(0xFF059669)
val OpsCrimson = Color(0xFFDC2626)

// Stores an edited UTR reference into the draft state.
fun onUtrReferenceDraftChange(
    utrReferenceDraft: MutableState<String>,
    value: String
) {
    writeUtrReferenceDraft(utrReferenceDraft, value)
}

@Composable
fun StatusLabel(msg: String) {
    Text(
        text = msg,
        color = OpsEmerald,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(8.dp)
    )
}

@Composable
fun RiderSettlementRow(
    riderId: String,
    riderName: String,
    riderPhone: String,
    collectedInr: Double,
    settledInr: Double,
    pendingInr: Double,
    context: Context,
    utrReferenceDraft: MutableState<String>,
    settlementFeedback: MutableState<String>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text take the width the button leaves free.
        Column(
            modifier = Modifier.weight(1f).padding(end = 8.dp)
        ) {
            Text(
                text = "$riderName ($riderId)",
                style = MaterialTheme.typography.labelLarge,
                color = OpsNavy,
                fontWeight = FontWeight.ExtraBold
            )
            // "%.0f" rounds to whole rupees, so 1249.6 shows as 1250. Locale.US keeps the digits
            // ASCII, with no grouping.
            Text(
                text = "Collected: ₹${String.format(Locale.US, "%.0f", collectedInr)} • Settled: ₹${
                    String.format(
                        Locale.US,
                        "%.0f",
                        settledInr
                    )
                } • Pending: ₹${String.format(Locale.US, "%.0f", pendingInr)}",
                style = MaterialTheme.typography.labelSmall,
                color = if (pendingInr > 0) OpsCrimson else OpsEmerald,
                fontWeight = FontWeight.Bold
            )
        }
        Button(
            onClick = {
                settleCodByAdmin(
                    pendingInr = pendingInr,
                    context = context,
                    riderId = riderId,
                    riderName = riderName,
                    riderPhone = riderPhone,
                    utrReferenceDraft = utrReferenceDraft,
                    settlementFeedback = settlementFeedback
                )
            },
            modifier = Modifier.height(48.dp).testTag("admin_mark_cod_settled_$riderId"),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = OpsEmerald),
            enabled = pendingInr > 0
        ) {
            settleButtonContent(pendingInr = pendingInr)
        }
    }
}

/**
 * Settles a rider's pending COD through the operations manager, using the current UTR draft as the
 * reference.
 */
fun settleCodByAdmin(
    pendingInr: Double,
    context: android.content.Context,
    riderId: String,
    riderName: String,
    riderPhone: String,
    utrReferenceDraft: MutableState<String>,
    settlementFeedback: MutableState<String>
) {
    // When pendingInr is zero or negative, a fixed 100.0 is settled instead. The row's button is
    // disabled in that case, so only other callers reach this branch.
    val settleAmt = if (pendingInr > 0.0) pendingInr else 100.0
    val record = QuickDeliveryOperationsManager.markCodSettledByAdmin(
        context,
        riderId,
        riderName,
        riderPhone,
        settleAmt,
        readUtrReferenceDraft(utrReferenceDraft)
    )
    // A null record leaves both the UTR draft and the feedback untouched, so the admin can retry
    // with the same reference.
    if (record != null) {
        // The draft is cleared only after success, so the next rider's settlement does not reuse
        // this reference.
        writeUtrReferenceDraft(utrReferenceDraft, "")
        writeSettlementFeedback(
            settlementFeedback,
            "✅ COD Settled: ₹${settleAmt.toInt()} for $riderName (Ref: ${record.referenceUtr})"
        )
    }
}
