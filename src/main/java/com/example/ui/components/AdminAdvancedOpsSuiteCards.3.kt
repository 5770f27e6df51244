package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.cloud.RiderCodSettlementRecord
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.OrderStatus
import com.example.data.model.RiderProfile

// Admin cash-on-delivery settlement ledger card.
@Composable
fun AdminCodSettlementLedgerCard(
    orders: List<CustomerOrder>,
    riders: List<RiderProfile>
) {
    val context = LocalContext.current
    // Keyed on Unit, so loading runs once each time the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        QuickDeliveryOperationsManager.ensureLoaded(context)
    }
    val codSettlements by QuickDeliveryOperationsManager.codSettlements.collectAsState()
    var utrReferenceDraft by remember { mutableStateOf("") }
    var settlementFeedback by remember { mutableStateOf<String?>(null) }

    // Each entry: riderId, name, mobile, collectedInr, settledInr, pendingInr
    val riderCodTotals = remember(orders, riders, codSettlements) {
        // Only delivered cash-on-delivery orders count as cash held by a rider.
        val deliveredCodOrders = orders.filter {
            it.paymentMethod == CustomerPaymentMethod.CASH_ON_DELIVERY &&
                it.orderStatus == OrderStatus.DELIVERED
        }
        // Riders in the roster and riders found only on delivered orders are merged, so an
        // unlisted rider still gets a row. distinct() keeps one row per id.
        val riderIds = (riders.map { it.riderId } + deliveredCodOrders.mapNotNull { it.assignedRiderId }).distinct()
        riderIds.mapNotNull { riderId ->
            val rider = riders.find { it.riderId == riderId }
            val riderOrders = deliveredCodOrders.filter { it.assignedRiderId == riderId }
            val collectedInr = riderOrders.sumOf {
                // Amounts are stored as display text, so the rupee sign and thousands commas are
                // stripped before parsing. For example, "₹1,250.50" gives 1250.5, and text that
                // still fails to parse counts as 0.
                it.totalAmount.replace("₹", "").replace(",", "").trim().toDoubleOrNull() ?: 0.0
            }
            val settledInr = codSettlements.filter { it.riderId == riderId }.sumOf { it.amountInr }
            // Settlements above the collected total clamp pending to zero. For example, 500
            // collected and 700 settled shows 0 pending.
            val pendingInr = (collectedInr - settledInr).coerceAtLeast(0.0)
            // An id is dropped only if it has no roster profile and shows nothing collected or
            // settled.
            if (collectedInr <= 0.0 && settledInr <= 0.0 && rider == null) null
            else listOf(
                riderId,
                rider?.name ?: riderOrders.firstOrNull()?.assignedRiderName ?: "Rider Partner",
                rider?.mobile ?: "",
                collectedInr,
                settledInr,
                pendingInr
            )
        }
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("admin_cod_settlement_ledger_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("💵 Rider Cash Settlement Ledger", style = MaterialTheme.typography.titleSmall, color = Color(0xFF4184F3), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            Text("Settle rider cash-on-delivery balances offline or via UPI UTR confirmations.", style = MaterialTheme.typography.labelSmall, color = Color(0xFF616161))
            Spacer(modifier = Modifier.height(12.dp))

            if (riderCodTotals.isEmpty()) {
                Text("No cash-on-delivery collections recorded yet.", style = MaterialTheme.typography.bodySmall, color = Color(0xFF757575))
            } else {
                riderCodTotals.forEach { riderTuple ->
                    val riderId = riderTuple[0] as String
                    val riderName = riderTuple[1] as String
                    val riderMobile = riderTuple[2] as String
                    val collectedInr = riderTuple[3] as Double
                    val settledInr = riderTuple[4] as Double
                    val pendingInr = riderTuple[5] as Double

                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8F9FA)),
                        border = BorderStroke(1.dp, Color(0xFFE9ECEF))
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(riderName, style = MaterialTheme.typography.bodyMedium, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, color = Color(0xFF202124))
                                    // When the mobile is blank, the rider id is shown in its
                                    // place.
                                    Text("Mobile: ${riderMobile.ifBlank { riderId }}", style = MaterialTheme.typography.labelSmall, color = Color(0xFF757575))
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    // toInt() truncates for display. For example, 99.9 shows as
                                    // ₹99.
                                    Text("Pending: ₹${pendingInr.toInt()}", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFD32F2F), fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold)
                                    Text("Collected: ₹${collectedInr.toInt()}", style = MaterialTheme.typography.labelSmall, color = Color(0xFF2E7D32))
                                }
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            if (pendingInr > 0.0) {
                                // This one draft is shared by every rider row. Text typed under
                                // one rider appears under all of them and is sent with whichever
                                // button is pressed.
                                OutlinedTextField(
                                    value = utrReferenceDraft,
                                    onValueChange = { utrReferenceDraft = it },
                                    modifier = Modifier.fillMaxWidth().testTag("input_cod_settlement_reference_${riderMobile}"),
                                    placeholder = { Text("UPI UTR / Remittance Reference ID") },
                                    shape = RoundedCornerShape(10.dp),
                                    singleLine = true,
                                    textStyle = MaterialTheme.typography.labelSmall
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                Button(
                                    onClick = {
                                        if (utrReferenceDraft.isBlank()) {
                                            // A blank reference records nothing and only sets this
                                            // message.
                                            settlementFeedback = "Enter settlement reference first."
                                        } else {
                                            // The recorded amount is the pending total truncated
                                            // to whole rupees. For example, 249.75 pending records
                                            // 249, leaving 0.75 pending, which keeps this row in
                                            // the unsettled state.
                                            QuickDeliveryOperationsManager.recordCodSettlement(
                                                context = context,
                                                riderId = riderId,
                                                riderName = riderName,
                                                amountInr = pendingInr.toInt(),
                                                referenceId = utrReferenceDraft.trim(),
                                                remarks = "Settled via UPI UTR confirmations"
                                            )
                                            settlementFeedback = "✅ Cash balance of ₹${pendingInr.toInt()} settled and tracked!"
                                            // The draft is cleared only after a settlement has
                                            // been recorded. A rejected attempt keeps the typed
                                            // text.
                                            utrReferenceDraft = ""
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().testTag("btn_record_cod_settlement_${riderMobile}"),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF34A853))
                                ) {
                                    Icon(Icons.Default.AccountBalance, contentDescription = null, modifier = Modifier.size(16.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Mark Settled (₹${pendingInr.toInt()})", fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                                }
                            } else {
                                Text("✅ Cash account completely settled!", style = MaterialTheme.typography.labelSmall, color = Color(0xFF146C43), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // There is one message for the whole card, not one per rider. It stays until the next
            // button press replaces it.
            settlementFeedback?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = Color(0xFF146C43), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            }

            if (codSettlements.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text("Historical Settlement Log:", style = MaterialTheme.typography.labelSmall, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, color = Color(0xFF202124))
                // Shows the first five records in the order the manager's list holds them.
                codSettlements.take(5).forEach { record ->
                    Text("• ${record.riderName}: ₹${record.amountInr.toInt()} settled via ${record.remarks} [Ref: ${record.referenceId}]", style = MaterialTheme.typography.labelSmall, color = Color(0xFF757575))
                }
            }
        }
    }
}
