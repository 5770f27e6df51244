package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

val SosCrimson = Color(0xFFDC2626)
private val TransferOrange = Color(0xFFFF6B35)

/**
 * Card that lets a rider hand an order over to a backup rider, limited to
 * three transfers per week.
 */
@Composable
fun RiderOrderTransferFacilityCard(
    orderId: String,
    currentRiderId: String,
    onOrderTransferred: (OrderTransferRecord) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on context so loading runs when the context changes, not on every recomposition.
    remember(context) { RiderOrderTransferManager.ensureLoaded(context) }

    // The State object is kept, not just its value, because the body receives it and can read the
    // current count when it acts.
    val weeklyUsedState = RiderOrderTransferManager.weeklyTransfersUsed.collectAsState()
    val weeklyUsed by weeklyUsedState
    val weekStartMs by RiderOrderTransferManager.weekStartEpochMs.collectAsState()
    val transfersByOrder by RiderOrderTransferManager.transfersByOrder.collectAsState()

    // Null when this order has no recorded transfer.
    val existingTransfer = transfersByOrder[orderId]
    // Clamped so a count above the limit still shows 0 remaining (4 used gives 0, not -1); the
    // limit 3 here and below must change together.
    val remainingThisWeek = (3 - weeklyUsed).coerceAtLeast(0)
    val isLockedForWeek = weeklyUsed >= 3
    // Recomputed only when the week start changes.
    val nextWeekUnlockText = remember(weekStartMs) {
        RiderOrderTransferManager.nextWeekUnlockDateFormatted(weekStartMs)
    }

    val expandedState = remember { mutableStateOf(false) }
    // first() throws on an empty list, so transferReasons and backupRiders must be non-empty.
    val selectedReasonState = remember { mutableStateOf(RiderOrderTransferManager.transferReasons.first()) }
    val selectedCandidateState = remember { mutableStateOf(RiderOrderTransferManager.backupRiders.first()) }
    val localFeedbackMsgState = remember { mutableStateOf<String?>(null) }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("rider_order_transfer_card_$orderId"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(if (isLockedForWeek) 0xFFFEF2F2 else 0xFFFFF7ED)
        ),
        border = BorderStroke(
            1.dp,
            if (isLockedForWeek) SosCrimson else TransferOrange.copy(alpha = 0.7f)
        )
    ) {
        RiderOrderTransferFacilityCardBody(
            existingTransfer = existingTransfer,
            isLockedForWeek = isLockedForWeek,
            orderId = orderId,
            nextWeekUnlockText = nextWeekUnlockText,
            remainingThisWeek = remainingThisWeek,
            weeklyUsedState = weeklyUsedState,
            expandedState = expandedState,
            context = context,
            currentRiderId = currentRiderId,
            onOrderTransferred = onOrderTransferred,
            selectedReasonState = selectedReasonState,
            selectedCandidateState = selectedCandidateState,
            localFeedbackMsgState = localFeedbackMsgState,
            scope = this
        )
    }
}
