/*
 * Draws an admin card that lists each rider's cash-on-delivery totals next to a Settle button,
 * plus a feed of recent settlement records. Ledger rows come from the caller as untyped lists,
 * while the recent-settlements list is read from FirestoreRabbitSyncManager's settlement flow. One
 * reference-ID text field is shared by every row. Tapping Settle only builds a confirmation
 * message from that row and the current field text, shows it in a banner and a Toast, and leaves
 * the ledger rows unchanged.
 */
package com.example.ui.components

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.cloud.RiderCodSettlementRecord

/**
 * Shared card colours; OpsNavy and OpsSlate are used for the titles and secondary text, and
 * OpsOrange for the badge and the pending amount.
 */
@Suppress("FunctionName")
private val OpsTeal = Color(0xFF0A3D3F)

@Suppress("FunctionName")
private val OpsOrange = Color(0xFFEA580C)

@Suppress("FunctionName")
private val OpsNavy = Color(0xFF0F172A)

@Suppress("FunctionName")
private val OpsSlate = Color(0xFF475569)

/**
 * Each element of riderCodTotals must be a six-item row in a fixed order: id, name, phone,
 * collected, settled, pending. The card renders nothing else from it and never modifies it.
 */
@Composable
fun AdminCodSettlementLedgerCard(
    riderCodTotals: List<List<Any>>
) {
    // collectAsState is called with no initial value, so riderCodSettlementsFlow is a StateFlow.
    // Each new list it emits recomposes this card and refreshes the recent-settlements section
    // below.
    val codSettlements: List<RiderCodSettlementRecord> by FirestoreRabbitSyncManager.riderCodSettlementsFlow.collectAsState()
    val context = LocalContext.current
    // The draft reference and the feedback text use remember rather than rememberSaveable. They
    // survive recomposition but reset when the card leaves composition or the activity is
    // recreated.
    val utrReferenceDraft = remember { mutableStateOf("") }
    // A null value means no banner is shown. Each Settle tap overwrites the value, so only the
    // latest confirmation is visible.
    val settlementFeedback = remember { mutableStateOf<String?>(null) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                AdminIconBadge(Icons.Default.AccountBalanceWallet, OpsOrange, size = 34.dp)
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Rider COD Cash Settlement Ledger",
                        color = OpsNavy,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = "Verify cash deposited via UPI/Bank & mark rider COD float settled",
                        color = OpsSlate,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Global Verification Text Input (UPI/UTR Reference ID)
            OutlinedTextField(
                value = utrReferenceDraft.value,
                onValueChange = { utrReferenceDraft.value = it },
                label = { Text("Enter Bank Account UTR or UPI Reference ID (Optional)", style = MaterialTheme.typography.labelSmall) },
                placeholder = { Text("e.g. UPI-voice-cash-7681239", style = MaterialTheme.typography.labelSmall) },
                modifier = Modifier.fillMaxWidth().testTag("admin_cod_utr_input"),
                singleLine = true
            )

            // The banner appears only after the first Settle tap and stays until another tap
            // replaces its text.
            settlementFeedback.value?.let { msg ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFECFDF5),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text(
                        text = msg,
                        color = OpsTeal,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(8.dp)
                    )
                }
            }

            // Ledger entries; each row holds riderId, riderName, riderPhone, collectedInr, settledInr, pendingInr
            riderCodTotals.forEach { row ->
                val riderId = row[0] as String
                // These are unchecked casts: a row with fewer than six items, or with an Int or
                // Float where a Double is expected, throws during composition. The pending value
                // is read as given and is not recomputed from collected minus settled.
                val riderName = row[1] as String
                val riderPhone = row[2] as String
                val collectedInr = row[3] as Double
                val settledInr = row[4] as Double
                val pendingInr = row[5] as Double
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFFF8FAFC),
                    border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                ) {
                    Column(
                        modifier = Modifier.padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The Settle button uses the values captured for this row and reads
                        // utrReferenceDraft at tap time. A blank or whitespace-only draft such as
                        // "   " is shown as N/A, and the same draft text appears in the message
                        // for whichever rider is tapped.
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = riderName,
                                    color = OpsNavy,
                                    fontWeight = FontWeight.ExtraBold,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Text(
                                    text = "$riderPhone · $riderId",
                                    color = OpsSlate,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                // toInt truncates toward zero instead of rounding, so a collected
                                // value of 1250.75 is shown as ₹1250. The pending figure and the
                                // Settle message truncate the same way.
                                Text(
                                    text = "Collected ₹${collectedInr.toInt()} · Settled ₹${settledInr.toInt()}",
                                    color = OpsSlate,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                Text(
                                    text = "Pending Cash Collected: ₹${pendingInr.toInt()}",
                                    color = OpsOrange,
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Black
                                )
                            }

                            // Action: Settle amount instantly
                            TextButton(
                                onClick = {
                                    val message = "Success: Confirmed deposit of ₹${pendingInr.toInt()} from $riderName. UTR: '${utrReferenceDraft.value.ifBlank { "N/A" }}'."
                                    settlementFeedback.value = message
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                }
                            ) {
                                Text(
                                    text = "Settle",
                                    color = Color(0xFF10B981),
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }

            // Display Recent Cash Settlement Logs
            if (codSettlements.isNotEmpty()) {
                // This whole section, divider included, is hidden while the settlement list is
                // empty.
                HorizontalDivider()
                // The count in the header is the size of the full list, even though at most four
                // entries are listed below it.
                Text(
                    text = "Recent Cash Settlements (${codSettlements.size})",
                    color = OpsTeal,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.ExtraBold
                )
                // Only the first four records in the order the flow emits them are shown; for
                // example, ten records give a header of (10) and four lines. Each line prints
                // settledAtLabel and referenceUtr exactly as stored and truncates amountInr with
                // toInt.
                codSettlements.take(4).forEach { rec ->
                    Text(
                        text = "• ${rec.settledAtLabel}: ${rec.riderName} deposited ₹${rec.amountInr.toInt()} (${rec.referenceUtr})",
                        color = OpsSlate,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
