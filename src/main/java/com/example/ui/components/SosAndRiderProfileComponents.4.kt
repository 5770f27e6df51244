/*
 * Renders the order-transfer card body for a rider: a title row with the weekly quota line, an
 * optional banner for a finished transfer, then either a lock banner or a collapsible request
 * form. The form reads and writes caller-owned state holders for the reason, the chosen partner,
 * feedback text and expansion, so the caller's values persist across recompositions of this card.
 * Submitting checks the trimmed reason first, then the trimmed partner id, and only then calls
 * processOrderTransferRequest. The returned record goes to onOrderTransferred, and the panel then
 * collapses. Chip and button test tags end in the order id so several cards on one screen stay
 * distinct.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// -------------------------------------------------------------------------
// Shared colours
// -------------------------------------------------------------------------
internal val SosCrimson = Color(0xFFDC2626)
/**
 * These colours are private to this file, while SosCrimson above is internal so other files in the
 * module can reuse it.
 */
private val SosDarkRed = Color(0xFF991B1B)
private val TrustEmerald = Color(0xFF059669)
private val TransferOrange = Color(0xFFFF6B35)
private val TrustNavy = Color(0xFF0D1B2A)
/**
 * Fills a transfer card for one order. All form values arrive as State holders, so the caller owns
 * them and decides how long they live; only whether the custom reason field shows is kept here. The "3" weekly cap
 * appears here only in text. isLockedForWeek and remainingThisWeek come from the caller and are
 * not derived from weeklyUsedState.
 */
@Composable
fun ColumnScope.RiderOrderTransferFacilityCardContent(
    existingTransfer: OrderTransferRecord?,
    isLockedForWeek: Boolean,
    orderId: String,
    nextWeekUnlockText: String,
    remainingThisWeek: Int,
    weeklyUsedState: State<Int>,
    expandedState: MutableState<Boolean>,
    context: Context,
    currentRiderId: String,
    onOrderTransferred: (OrderTransferRecord) -> Unit,
    selectedReasonState: MutableState<String>,
    selectedCandidateState: MutableState<String>,
    localFeedbackMsgState: MutableState<String>
) {
    // Keyed on orderId, so it is rebuilt only when the card switches orders, not when
    // selectedReasonState changes from outside. It starts true when a reason is already set and is
    // either the "Other (Specify)" marker or free text not found in reasonsList. Example: "Chain
    // snapped" not in the list gives true, so the custom field reopens showing that text. An empty
    // reason gives false.
    val otherReasonState = remember(orderId) {
        mutableStateOf(
            selectedReasonState.value.isNotEmpty() &&
                (selectedReasonState.value == "Other (Specify)" || selectedReasonState.value !in reasonsList)
        )
    }
    // Inner column adds 12dp padding and 8dp gaps inside the caller's ColumnScope, which this
    // function extends only so it can be called from one.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Title row with Expand button
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title block take all spare width, which pushes the toggle button
            // to the row's end.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon and its tint both follow isLockedForWeek: a crimson lock when locked,
                // an orange swap icon otherwise.
                Icon(
                    imageVector = if (isLockedForWeek) Icons.Default.Lock else Icons.Default.SwapHoriz,
                    contentDescription = "Order Transfer Facility",
                    tint = if (isLockedForWeek) SosCrimson else TransferOrange,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text(
                        text = "Order Transfer (Vehicle Breakdown / Emergency)",
                        fontWeight = FontWeight.ExtraBold,
                        color = TrustNavy,
                        style = MaterialTheme.typography.labelLarge
                    )
                    // Example when unlocked: weeklyUsedState 2 and remainingThisWeek 1 give
                    // "Weekly Quota: 2 / 3 Used (1 left this week)". The locked text instead shows
                    // the caller-supplied unlock text.
                    Text(
                        text = if (isLockedForWeek) {
                            "🔒 3/3 Weekly Transfers Used — Locked until Next Week ($nextWeekUnlockText)"
                        } else {
                            "Weekly Quota: ${weeklyUsedState.value} / 3 Used ($remainingThisWeek left this week)"
                        },
                        fontWeight = FontWeight.Bold,
                        color = if (isLockedForWeek) SosDarkRed else Color(0xFF9A3412),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.testTag("rider_transfer_quota_status_$orderId")
                    )
                }
            }
            // The toggle exists only when unlocked. When locked, the form branch below is never
            // composed, so expandedState has no visible effect then.
            if (!isLockedForWeek) {
                OutlinedButton(
                    onClick = { expandedState.value = !expandedState.value },
                    modifier = Modifier.testTag("rider_toggle_transfer_btn_$orderId")
                ) {
                    // The label follows the current expandedState, so one button both opens and
                    // hides the panel.
                    Text(if (expandedState.value) "Hide Panel" else "Request Transfer", fontSize = 11.sp)
                }
            }
        }

        // Show any completed transfer status
        if (existingTransfer != null) {
            // The completed-transfer banner is shown whenever a record exists, independent of the
            // lock state and of whether the form is expanded.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color.White,
                border = BorderStroke(1.dp, TrustEmerald)
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.CheckCircle, null, tint = TrustEmerald, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "TRANSFERRED / COMPLETED",
                            fontWeight = FontWeight.ExtraBold,
                            color = TrustEmerald,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    // toRiderId is nullable, and a null value is shown as "Unassigned".
                    Text(
                        text = "Original Rider: ${existingTransfer.fromRiderId} ➔ Handover To: ${existingTransfer.toRiderId ?: "Unassigned"}",
                        color = Color(0xFF4B5563),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        // Show Lock Banner if 3/3 limit reached
        if (isLockedForWeek) {
            // The lock banner takes the place of the form, because the form sits in the else
            // branch of the same check.
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("rider_transfer_locked_banner_$orderId"),
                shape = RoundedCornerShape(8.dp),
                color = Color.White,
                border = BorderStroke(1.dp, SosCrimson.copy(alpha = 0.5f))
            ) {
                Row(
                    modifier = Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // clip comes before background, so the faint crimson fill is drawn as a 24dp
                    // circle behind the lock icon.
                    Box(
                        modifier = Modifier.size(24.dp).clip(CircleShape).background(SosCrimson.copy(alpha = 0.1f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Lock, null, Modifier.size(12.dp), tint = SosCrimson)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Text(
                            text = "Weekly Transfer Quota Reached",
                            fontWeight = FontWeight.ExtraBold,
                            color = SosDarkRed,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Text(
                            text = "You have used 3/3 weekly transfers. Your quota restricts handovers for the rest of the week. Facility will re-open on $nextWeekUnlockText.",
                            color = Color(0xFF4B5563),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        } else {
            // Expandable transfer form panel
            AnimatedVisibility(visible = expandedState.value) {
                // The form is wrapped in AnimatedVisibility, so toggling expandedState animates it
                // in and out rather than just swapping it.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFFEFCE8),
                    border = BorderStroke(1.dp, TransferOrange.copy(alpha = 0.5f))
                ) {
                    Column(
                        modifier = Modifier.padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Select Reason
                        Text(
                            text = "1. Emerging Circumstances / Reason for Transfer",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                            color = TrustNavy
                        )
                        // A plain Row with no scrolling, so every entry of reasonsList must fit
                        // across the card width.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // The Other chip stays lit while custom text is being typed. Typing
                            // replaces the marker in selectedReasonState, so the equality test
                            // fails, but otherReasonState is still true. Example: after typing
                            // "Tyre burst", only the Other chip shows as selected.
                            reasonsList.forEach { reason ->
                                val isSelected = selectedReasonState.value == reason || (reason == "Other (Specify)" && otherReasonState.value)
                                // Choosing a listed reason stores it and clears otherReasonState,
                                // which hides the custom field. Choosing Other stores the marker,
                                // so the field opens empty.
                                FilterChip(
                                    selected = isSelected,
                                    onClick = {
                                        selectedReasonState.value = reason
                                        otherReasonState.value = reason == "Other (Specify)"
                                    },
                                    label = { Text(reason, fontSize = 10.sp) },
                                    modifier = Modifier.testTag("rider_reason_chip_${reason.lowercase().replace(" ", "_")}_$orderId"),
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = SosCrimson,
                                        selectedLabelColor = Color.White
                                    )
                                )
                            }
                        }

                        // Select Candidate
                        Text(
                            text = "2. Select Secure Verified Handover Partner",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                            color = TrustNavy
                        )
                        // A LazyRow scrolls sideways, so the list of riders can be longer than the
                        // card is wide.
                        androidx.compose.foundation.lazy.LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            contentPadding = PaddingValues(vertical = 2.dp)
                        ) {
                            // The current rider still gets a chip, but it is disabled, and its
                            // click handler also refuses to set it, so a rider cannot pick
                            // themself.
                            items(riders) { rider ->
                                val isSelected = selectedCandidateState.value == rider.id
                                val isCurrentRider = rider.id == currentRiderId
                                // Other riders show their first word of name plus rating. For
                                // example, name "Sam Lee" with rating 4.8 gives "Sam (★4.8)". The
                                // current rider gets "You (full name)" instead.
                                FilterChip(
                                    selected = isSelected,
                                    onClick = { if (!isCurrentRider) selectedCandidateState.value = rider.id },
                                    enabled = !isCurrentRider,
                                    label = {
                                        Text(
                                            text = if (isCurrentRider) "You (${rider.name})" else "${rider.name.substringBefore(" ")} (★${rider.rating})",
                                            fontSize = 10.sp
                                        )
                                    },
                                    modifier = Modifier.testTag("rider_candidate_chip_${rider.id}_$orderId")
                                )
                            }
                        }

                        // Custom reason input
                        if (otherReasonState.value) {
                            // The marker value is shown as an empty field. Each keystroke
                            // overwrites selectedReasonState with the typed text, so the typed
                            // text is what gets submitted. Clearing the field leaves the reason
                            // empty while the field stays open, and submit then reports the
                            // missing-reason error.
                            OutlinedTextField(
                                value = if (selectedReasonState.value == "Other (Specify)") "" else selectedReasonState.value,
                                onValueChange = { selectedReasonState.value = it },
                                label = { Text("Other Transfer Emerging Reason", fontSize = 11.sp) },
                                placeholder = { Text("Describe the emerging issue...", fontSize = 10.sp) },
                                modifier = Modifier.fillMaxWidth(),
                                maxLines = 2,
                                shape = RoundedCornerShape(8.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = TransferOrange,
                                    focusedLabelColor = SosDarkRed
                                ),
                                textStyle = LocalTextStyle.current.copy(fontSize = 11.sp)
                            )
                        }

                        // Feedback message
                        if (localFeedbackMsgState.value.isNotBlank()) {
                            // The box colour is chosen by the message prefix. Text starting with
                            // "✅" gets the emerald tint, and anything else, including the "❌"
                            // messages set below, gets the crimson tint.
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(6.dp),
                                color = if (localFeedbackMsgState.value.startsWith("✅")) {
                                    TrustEmerald.copy(alpha = 0.1f)
                                } else {
                                    SosCrimson.copy(alpha = 0.1f)
                                }
                            ) {
                                // The text colour follows the same prefix test as the box behind
                                // it, keeping the two colours paired.
                                Text(
                                    text = localFeedbackMsgState.value,
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (localFeedbackMsgState.value.startsWith("✅")) {
                                        TrustEmerald
                                    } else {
                                        SosDarkRed
                                    },
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // Arrangement.End keeps Cancel and Confirm grouped at the right edge.
                        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                            // Cancel only collapses the panel. The chosen reason, partner and
                            // feedback stay in the caller's state and reappear when the panel
                            // opens again.
                            OutlinedButton(
                                onClick = { expandedState.value = false },
                                modifier = Modifier.testTag("rider_cancel_transfer_btn_$orderId")
                            ) {
                                // Kept at 10sp to match the submit label beside it.
                                Text("Cancel", fontSize = 10.sp)
                            }
                            // Fixed 6dp gap between the two buttons.
                            Spacer(modifier = Modifier.width(6.dp))
                            // Values are trimmed before checking, so whitespace-only input counts
                            // as blank. The reason is checked before the partner, so only one
                            // error shows at a time, with the reason error first.
                            Button(
                                onClick = {
                                    val reason = selectedReasonState.value.trim()
                                    val candId = selectedCandidateState.value.trim()
                                    if (reason.isBlank()) {
                                        // Overwrites any earlier message, so only the latest
                                        // problem is shown.
                                        localFeedbackMsgState.value = "❌ Please state the emerging reason for transfer."
                                    } else if (candId.isBlank()) {
                                        // Reached only after a non-blank reason has passed the
                                        // first check.
                                        localFeedbackMsgState.value = "❌ Please select a candidate rider."
                                    } else {
                                        // Runs only after both checks pass. It is always called
                                        // with confirmedByToRider set to true, and its returned
                                        // record is handed to the caller below.
                                        val newRec = processOrderTransferRequest(
                                            context = context,
                                            orderId = orderId,
                                            fromRiderId = currentRiderId,
                                            toRiderId = candId,
                                            reason = reason,
                                            confirmedByToRider = true
                                        )
                                        // This message is set just before the panel collapses.
                                        // Because it lives in the caller's state, it is seen the
                                        // next time the panel is opened, unless the caller clears
                                        // it first.
                                        localFeedbackMsgState.value = "✅ Router handover completed to $candId. Charges valid only with confirmation."
                                        // The caller receives the record from
                                        // processOrderTransferRequest. It can use it, for example,
                                        // to supply existingTransfer and refresh the quota values
                                        // on the next composition.
                                        onOrderTransferred(newRec)
                                        // Collapsing last means the feedback message and the
                                        // callback are both set before the form leaves the screen.
                                        expandedState.value = false
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = SosCrimson),
                                modifier = Modifier.testTag("rider_submit_transfer_btn_$orderId")
                            ) {
                                // Shown bold at 10sp on the crimson container set by the button
                                // colours.
                                Text("Confirm & Route Handover", fontWeight = FontWeight.Bold, fontSize = 10.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
