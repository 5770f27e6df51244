package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * This is shared by the avatar ring and the badge fill so both use the same green.
 */
private val TrustEmerald = Color(0xFF059669)

private fun selectReason(reason: String, selectedReason: MutableState<String>) {
    setSelectedReason(selectedReason, reason)
}

@Composable
private fun ReasonLabel(reason: String) {
    Text(reason, style = MaterialTheme.typography.labelSmall)
}

private fun selectCandidate(candidate: BackupRiderCandidate, selectedCandidate: MutableState<BackupRiderCandidate>) {
    setSelectedCandidate(selectedCandidate, candidate)
}

@Composable
private fun CandidateLabel(candidate: BackupRiderCandidate) {
    Text(
        text = "${candidate.name} (${candidate.mobileNumber})",
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Transfers the order to the selected backup rider and reports the outcome in the local feedback message.
 */
private fun transferOrder(
    context: Context,
    orderId: String,
    currentRiderId: String,
    selectedCandidate: MutableState<BackupRiderCandidate>,
    selectedReason: MutableState<String>,
    onOrderTransferred: (OrderTransferRecord) -> Unit,
    expanded: MutableState<Boolean>,
    localFeedbackMsg: MutableState<String?>
) {
    // The candidate and reason are read from state at call time, so the transfer uses whatever is
    // selected when this runs.
    val transferResult = RiderOrderTransferManager.transferOrderToAnotherRider(
        context = context,
        orderId = orderId,
        fromRiderId = currentRiderId,
        toRider = getSelectedCandidate(selectedCandidate),
        transferReason = getSelectedReason(selectedReason)
    )

    // Success and failure are exclusive. On success the panel collapses and the feedback is set
    // before the caller's callback runs. A failure leaves the panel open.
    if (transferResult.isSuccess) {
        // This cannot throw because isSuccess was just checked.
        val record = transferResult.getOrThrow()
        setExpanded(expanded, false)
        setLocalFeedbackMsg(localFeedbackMsg, "Transferred to ${record.toRiderName}!")
        onOrderTransferred(record)
    }
    // On success exceptionOrNull() returns null, so this block is skipped. A failure whose
    // exception has no message sets the feedback to null.
    transferResult.exceptionOrNull()?.let { error ->
        setLocalFeedbackMsg(localFeedbackMsg, error.message)
    }
}

@Composable
private fun RowScope.TransferButtonLabel(
    remainingThisWeek: Int,
    selectedCandidate: MutableState<BackupRiderCandidate>
) {
    Icon(
        imageVector = Icons.Default.SwapHoriz,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    // The name is re-read from state on each recomposition, so the label follows the current
    // selection.
    Text(
        text = "Transfer Order to ${getSelectedCandidate(selectedCandidate).name} (${remainingThisWeek} left this week)",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * Displays the Verified Rider Photo avatar with a green "Verified" checkmark status badge.
 */
@Composable
fun RiderVerifiedPhotoAvatar(
    riderName: String,
    size: Dp = 60.dp,
    modifier: Modifier = Modifier
) {
    // BottomEnd matters only for the badge, because the avatar fills the box. Declaring the badge
    // second draws it on top of the avatar's lower-right edge.
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.BottomEnd
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = CircleShape,
            color = Color(0xFF0F172A), // Dark slate background for avatar silhouette
            border = BorderStroke(2.5.dp, TrustEmerald)
        ) {
            Icon(
                Icons.Outlined.Person,
                contentDescription = "Rider Verified Photo",
                tint = Color(0xFF475569),
                modifier = Modifier.fillMaxSize().padding(8.dp)
            )
        }

        // Green certified checkmark badge in bottom right corner
        Surface(
            modifier = Modifier.size(20.dp),
            shape = CircleShape,
            color = TrustEmerald,
            border = BorderStroke(1.5.dp, Color.White)
        ) {
            Icon(
                Icons.Default.Check,
                contentDescription = "Verified Rider",
                tint = Color.White,
                modifier = Modifier.fillMaxSize().padding(2.dp)
            )
        }
    }
}
