package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.model.CustomerOrder

// Label of the settlement button: offers to settle while cash is still pending.
@Composable
private fun adminCodSettlementLedgerCardButtonLabel(pendingInr: Double) {
    // Zero or a negative amount also shows the cleared label.
    Text(
        text = if (pendingInr > 0.0) "Mark Settled" else "All Clear \u2713",
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
fun AdminDisputeRefundDeskCard(orders: List<CustomerOrder>) {
    val context = LocalContext.current
    // Keyed on Unit, so loading runs once when the card enters composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) { QuickDeliveryOperationsManager.ensureLoaded(context) }
    val disputes = QuickDeliveryOperationsManager.disputeRecords.collectAsState()
    // Starts at "50" and survives recomposition, but resets whenever the card leaves composition.
    val refundAmountDraft = remember { mutableStateOf("50") }
    val deskFeedback = remember { mutableStateOf<String?>(null) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("admin_dispute_refund_desk_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        // State holders, not their values, are passed, so the content reads current disputes and
        // can update the draft and feedback.
        adminDisputeRefundDeskCardContent(orders, disputes, refundAmountDraft, deskFeedback, context)
    }
}
