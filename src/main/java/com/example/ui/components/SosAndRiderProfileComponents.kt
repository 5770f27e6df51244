/*
 * Composable pieces for an order app: a customer-side card with the assigned rider's details and
 * dial buttons, a rider-side card for handing an order to a backup rider under a weekly quota of
 * three, an SOS trigger button with a card for its open alert, and an admin banner listing
 * unresolved SOS alerts. Shared data comes from RiderOrderTransferManager and
 * SosSafetySupportManager; each screen calls ensureLoaded inside remember(context) and then
 * collects the managers' flows, so the UI redraws whenever they emit. User actions go back through
 * the managers: calls through RiderLiveSelfieCallAndExcelManager, transfers through a
 * Result-returning call, and SOS alerts through trigger and resolve calls. An SOS alert is created
 * at once with fallback coordinates, and its id is kept so live GPS can be attached later, either
 * straight away or after the location permission request returns.
 */
package com.example.ui.components

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.data.cloud.DeliveryProofAndGpsManager
import com.example.data.model.CustomerOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// High trust colors
private val TrustEmerald = Color(0xFF059669)
private val TrustTeal = Color(0xFF00A896)
private val TrustNavy = Color(0xFF0D1B2A)
private val TransferOrange = Color(0xFFFF6B35)

// Colours used by the SOS and rider profile screens.
val SosCrimson = Color(0xFFDC2626)
/**
 * Darker shade used for the SOS button while an alert is open, for the locked quota text and for
 * the text of the alert cards.
 */
private val SosDarkRed = Color(0xFF991B1B)
private val SosLightBg = Color(0xFFFEF2F2)
private val Emerald800 = Color(0xFF065F46)

/**
 * Customer-facing rider card content: header, avatar with name, a tappable mobile badge, vehicle
 * line, a full-width call button and an optional transfer notice. The order supplies the id used
 * in every test tag and the customer name that is recorded as the caller; riderName,
 * formattedMobile, vehiclePlate and riderId are shown exactly as the caller passes them.
 */
@Composable
internal fun ColumnScope.assignedRiderProfileTrustCardContent(
    order: CustomerOrder,
    riderName: String,
    formattedMobile: String,
    transferRecord: OrderTransferRecord?,
    context: Context,
    vehiclePlate: String,
    riderId: String
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Top Header Title Header with Verified tick badge
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.VerifiedUser,
                    contentDescription = "Verified Pickup Rider",
                    tint = TrustEmerald,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "PARCEL PICKUP RIDER DETAILS",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.ExtraBold,
                    color = TrustEmerald
                )
            }
            // The "ACTIVE" badge is fixed text; nothing from the order or rider decides whether it
            // shows.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFDCFCE7)
            ) {
                Text(
                    text = "ACTIVE",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color(0xFFE65100),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                )
            }
        }

        // Rider Personal Info Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The order id in the test tag lets UI tests find this avatar when several order cards
            // are on screen at once.
            RiderVerifiedPhotoAvatar(
                riderName = riderName,
                size = 64.dp,
                modifier = Modifier.testTag("assigned_rider_photo_${order.orderId}")
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives this column the width left after the 64 dp avatar and the 12 dp
            // spacer, so a long name or number wraps inside it instead of pushing the row wider.
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(5.dp),
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = riderName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.ExtraBold,
                    color = TrustNavy,
                    modifier = Modifier.testTag("assigned_rider_name_${order.orderId}")
                )

                // High contrast number card
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, TrustTeal),
                    onClick = {
                        launchDialAndRecordCall(context, order, riderName, formattedMobile)
                    },
                    modifier = Modifier.testTag("assigned_rider_mobile_badge_${order.orderId}")
                ) {
                    // The enclosing Surface is the tap target: its onClick goes through
                    // launchDialAndRecordCall with the same CUSTOMER to RIDER roles as the call
                    // button below, so both routes record the same kind of call entry for this
                    // order.
                    RiderMobileNumberLabel(formattedMobile)
                }

                // Vehicle Category badges
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.DirectionsBike,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color(0xFF475569)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // The vehicle title comes from the order, while the plate and rider id come
                    // from parameters, so they can disagree if the caller passes values for
                    // another rider.
                    Text(
                        text = "${order.vehicleType.title} ($vehiclePlate) • ID: $riderId",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF475569)
                    )
                }
            }
        }

        // Direct call button to dial the rider
        DirectDialPadCallButton(
            stackOrOrderId = order.orderId,
            senderRole = "CUSTOMER",
            senderName = order.customerName,
            targetRole = "RIDER",
            targetName = riderName,
            numberStr = formattedMobile,
            testTagPrefix = "customer_call_rider_dial_btn_${order.orderId}"
        )

        // Highly Visible Transferred Notice Panel
        if (transferRecord != null) {
            // The notice appears only when a transfer record is passed in; the name and photo
            // above still show riderName, not the record's toRiderName.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFFFF7ED),
                border = BorderStroke(1.dp, TransferOrange),
                modifier = Modifier.fillMaxWidth()
            ) {
                TransferredOrderNote(transferRecord)
            }
        }
    }
}

// 1. Opens the dial pad and records the call
private fun launchDialAndRecordCall(context: Context, order: CustomerOrder, riderName: String, formattedMobile: String) {
    // Fixed roles: the customer is the sender and the rider the target, with the order id as the
    // key under which the call is recorded. The arguments match those DirectDialPadCallButton
    // passes from the card, so the badge and the button record calls the same way.
    RiderLiveSelfieCallAndExcelManager.launchDialPadAndRecordCallOnline(
        context,
        order.orderId,
        "CUSTOMER",
        order.customerName,
        "RIDER",
        riderName,
        formattedMobile
    )
}

/**
 * Full-width dial button: opens the phone's dial pad on numberStr and records the call, with both
 * roles and names, in the call log under stackOrOrderId. testTagPrefix is the button's test tag.
 */
@Composable
fun DirectDialPadCallButton(
    stackOrOrderId: String,
    senderRole: String,
    senderName: String,
    targetRole: String,
    targetName: String,
    numberStr: String,
    testTagPrefix: String
) {
    // The context is read during composition because the onClick lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Each tap runs the dial-and-record call again; there is no guard against repeated taps.
    OutlinedButton(
        onClick = {
            RiderLiveSelfieCallAndExcelManager.launchDialPadAndRecordCallOnline(
                context,
                stackOrOrderId,
                senderRole,
                senderName,
                targetRole,
                targetName,
                numberStr
            )
        },
        modifier = Modifier.fillMaxWidth().testTag(testTagPrefix),
        border = BorderStroke(1.dp, TrustTeal)
    ) {
        Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(16.dp), tint = TrustTeal)
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Call $targetName ($numberStr)",
            color = TrustNavy,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

// 2. Prominent Rider Mobile Number display next to details
@Composable
private fun RiderMobileNumberLabel(formattedMobile: String) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = Icons.Default.Call,
            contentDescription = "Rider Mobile Number",
            modifier = Modifier.size(15.dp),
            tint = TrustTeal
        )
        Spacer(modifier = Modifier.width(6.dp))
        // The "(Tap to Call)" text depends on the caller wrapping this row in something clickable,
        // since this composable has no click handling of its own.
        Text(
            text = "Mobile: $formattedMobile (Tap to Call)",
            color = TrustNavy,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

// 3. Backup Rider Transfer Note
@Composable
private fun TransferredOrderNote(transferRecord: OrderTransferRecord) {
    // The reason is shown as stored in the record, in brackets after the backup rider's name.
    Text(
        text = "🔄 Order transferred to backup rider ${transferRecord.toRiderName} (${transferRecord.reason})",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color(0xFF9A3412),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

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
    // remember(context) runs ensureLoaded once, on the first composition, before the flows below
    // are collected, and again only if the context changes, so recompositions do not reload the
    // transfer data.
    remember(context) { RiderOrderTransferManager.ensureLoaded(context) }

    // The State object itself is kept so it can be handed to the card body, which reads .value
    // directly; the delegated weeklyUsed is used for the quota math here.
    val weeklyUsedState = RiderOrderTransferManager.weeklyTransfersUsed.collectAsState()
    val weeklyUsed by weeklyUsedState
    val weekStartMs by RiderOrderTransferManager.weekStartEpochMs.collectAsState()
    val transfersByOrder by RiderOrderTransferManager.transfersByOrder.collectAsState()

    // Looked up by this card's order id; null when this order has no recorded transfer.
    val existingTransfer = transfersByOrder[orderId]
    // Remaining transfers are clamped at zero: 1 used gives 2 left, 3 used gives 0, and 4 used
    // would give -1, shown as 0.
    val remainingThisWeek = (3 - weeklyUsed).coerceAtLeast(0)
    // The lock starts at 3 used or more; it hides the Transfer/Close toggle and the choices, shows
    // the unlock notice instead, and switches the card to the SOS colours.
    val isLockedForWeek = weeklyUsed >= 3
    // The unlock date text is worked out again only when the week start changes, not on every
    // recomposition.
    val nextWeekUnlockText = remember(weekStartMs) {
        RiderOrderTransferManager.nextWeekUnlockDateFormatted(weekStartMs)
    }

    // These states are remembered without keys, so they survive recomposition and reset only when
    // the card leaves composition; a change of orderId keeps the earlier choices.
    val expandedState = remember { mutableStateOf(false) }
    // first() throws on an empty list, so transferReasons and backupRiders must each hold at least
    // one entry; their first entries are the default selections.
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
        // The body receives the state holders rather than their values, so it and its click
        // handlers can write the selections, the expansion and the feedback back into state owned
        // by this card.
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

/**
 * Body of the order-transfer card: title and weekly quota with the Transfer/Close toggle, the
 * transfer already made for this order if any, then the unlock notice when 3 of 3 are used, or
 * else, while expanded, the reason and backup-rider choices with the transfer button. The last
 * transfer feedback shows below.
 */
@Composable
fun RiderOrderTransferFacilityCardBody(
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
    selectedCandidateState: MutableState<BackupRiderCandidate>,
    localFeedbackMsgState: MutableState<String?>,
    scope: ColumnScope
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Order Transfer (Vehicle Breakdown / Emergency)",
                    fontWeight = FontWeight.ExtraBold,
                    color = TrustNavy,
                    style = MaterialTheme.typography.labelLarge
                )
                // Reading weeklyUsedState.value here makes this text redraw whenever the manager
                // emits a new count, for example "1 / 3 Used (2 left this week)".
                Text(
                    text = "Weekly Quota: ${weeklyUsedState.value} / 3 Used ($remainingThisWeek left this week)",
                    fontWeight = FontWeight.Bold,
                    color = if (isLockedForWeek) SosDarkRed else Color(0xFF9A3412),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.testTag("rider_transfer_quota_status_$orderId")
                )
            }
            // Without the toggle, a locked card cannot be opened or closed; if expandedState was
            // true before the lock, the lock branch below still takes precedence and the choices
            // stay hidden.
            if (!isLockedForWeek) {
                OutlinedButton(
                    onClick = { toggleTransferExpanded(expandedState) },
                    modifier = Modifier.testTag("rider_toggle_transfer_btn_$orderId")
                ) {
                    OutlinedTransferButtonLabel(expandedState)
                }
            }
        }

        // An existing transfer is shown whether the card is locked or expanded, and showing it
        // does not hide the transfer controls.
        if (existingTransfer != null) {
            ExistingTransferMessage(existingTransfer)
        }

        if (isLockedForWeek) {
            NextWeekUnlockMessage(nextWeekUnlockText)
        } else if (expandedState.value) {
            // Each chip row scrolls sideways with its own remembered scroll state, so lists wider
            // than the card stay reachable.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A chip counts as selected by string equality with the stored reason, so two
                // identical reason strings would both show as selected.
                RiderOrderTransferManager.transferReasons.forEach { reason ->
                    FilterChip(
                        selected = getSelectedReason(selectedReasonState) == reason,
                        onClick = { selectReason(reason, selectedReasonState) },
                        label = { ReasonLabel(reason) }
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Candidates are compared with ==, so which chip shows as selected follows
                // whatever equality BackupRiderCandidate defines.
                RiderOrderTransferManager.backupRiders.forEach { candidate ->
                    FilterChip(
                        selected = getSelectedCandidate(selectedCandidateState) == candidate,
                        onClick = { selectCandidate(candidate, selectedCandidateState) },
                        label = { CandidateLabel(candidate) }
                    )
                }
            }
            // The button exists only while the card is unlocked and expanded; apart from that,
            // nothing here checks the quota before calling transferOrder, which passes the current
            // selections to the manager.
            Button(
                onClick = {
                    transferOrder(
                        context,
                        orderId,
                        currentRiderId,
                        selectedCandidateState,
                        selectedReasonState,
                        onOrderTransferred,
                        expandedState,
                        localFeedbackMsgState
                    )
                },
                modifier = Modifier.fillMaxWidth().testTag("rider_submit_transfer_btn_$orderId"),
                colors = ButtonDefaults.buttonColors(containerColor = TransferOrange)
            ) {
                // The label shows remainingThisWeek as computed before this transfer; it changes
                // only when the manager emits a new weekly count.
                TransferButtonLabel(remainingThisWeek, selectedCandidateState)
            }
        }

        // The feedback stays until the next transfer attempt overwrites it; a null message hides
        // the line.
        localFeedbackMsgState.value?.let { msg ->
            Text(
                text = msg,
                color = TrustNavy,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Flips the expansion; the Transfer/Close button is its only caller here.
 */
fun toggleTransferExpanded(expanded: MutableState<Boolean>) {
    expanded.value = !expanded.value
}
@Composable
fun RowScope.OutlinedTransferButtonLabel(expanded: MutableState<Boolean>) {
    // The label reads the same state the toggle flips, so it shows Close exactly while the choices
    // are shown.
    Text(
        text = if (expanded.value) "Close" else "Transfer",
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold
    )
}
@Composable
fun ExistingTransferMessage(existingTransfer: OrderTransferRecord) {
    Text(
        text = "✓ Transferred to ${existingTransfer.toRiderName} (${existingTransfer.toRiderMobile}) • Reason: ${existingTransfer.reason}",
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = Color(0xFF065F46),
        modifier = Modifier.padding(8.dp)
    )
}
@Composable
fun NextWeekUnlockMessage(nextWeekUnlockText: String) {
    Row(
        modifier = Modifier.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp), tint = SosCrimson)
        Spacer(Modifier.width(6.dp))
        // The 3 in this text is fixed, as is the 3 in the quota math and the quota label, so
        // changing the weekly limit means changing all of them together.
        Text(
            text = "You have used all 3 order transfers this week. Order transfer will automatically unlock next week ($nextWeekUnlockText).",
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            color = SosDarkRed
        )
    }
}

// Reads and writes of the transfer card's states, used by its handlers and labels.
private fun getSelectedReason(selectedReason: MutableState<String>): String = selectedReason.value

private fun setSelectedReason(selectedReason: MutableState<String>, reason: String) {
    selectedReason.value = reason
}

private fun getSelectedCandidate(selectedCandidate: MutableState<BackupRiderCandidate>): BackupRiderCandidate =
    selectedCandidate.value

private fun setSelectedCandidate(selectedCandidate: MutableState<BackupRiderCandidate>, candidate: BackupRiderCandidate) {
    selectedCandidate.value = candidate
}

private fun setExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun setLocalFeedbackMsg(localFeedbackMsg: MutableState<String?>, msg: String?) {
    localFeedbackMsg.value = msg
}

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
    // The selections are read when the button is tapped, so the transfer uses whatever chips are
    // selected at that moment.
    val transferResult = RiderOrderTransferManager.transferOrderToAnotherRider(
        context = context,
        orderId = orderId,
        fromRiderId = currentRiderId,
        targetRider = getSelectedCandidate(selectedCandidate),
        reason = getSelectedReason(selectedReason)
    )

    // On success getOrThrow cannot throw. The card collapses first, then the feedback is set, and
    // only then does the caller's callback receive the record, so the caller sees the card already
    // closed.
    if (transferResult.isSuccess) {
        val record = transferResult.getOrThrow()
        setExpanded(expanded, false)
        setLocalFeedbackMsg(localFeedbackMsg, "Transferred to ${record.toRiderName}!")
        onOrderTransferred(record)
    }
    // exceptionOrNull is non-null only on failure; if the exception has no message, the feedback
    // is set to null, which clears any earlier message and shows nothing.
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
    // For example, with 2 left it reads "Transfer Order to <selected name> (2 left this week)",
    // and the name follows the chip selection as it changes.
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
    // size sets both the circle and the box, and BottomEnd alignment places the 20 dp badge over
    // the lower right edge of the circle.
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.BottomEnd
    ) {
        // The avatar shows a Person icon on a circle with a coloured ring; no image is loaded and
        // the name is not drawn.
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

// Helpers that read and write the SOS trigger button state, and the callbacks for its
// permission result, its alert dispatch and its tap handling.
private fun readAllAlerts(allAlerts: State<List<SosSupportAlert>>) =
    allAlerts.value

private fun readLastSingleTapEpochMs(lastSingleTapEpochMs: MutableLongState): Long =
    lastSingleTapEpochMs.longValue

private fun writeLastSingleTapEpochMs(lastSingleTapEpochMs: MutableLongState, epochMs: Long) {
    lastSingleTapEpochMs.longValue = epochMs
}

private fun readShowHintState(showHoldOrDoubleTapHint: MutableState<Boolean>): Boolean =
    showHoldOrDoubleTapHint.value

private fun writeShowHintState(showHoldOrDoubleTapHint: MutableState<Boolean>, show: Boolean) {
    showHoldOrDoubleTapHint.value = show
}

private fun readPendingAlertId(pendingAlertIdForPermission: MutableState<String?>) =
    pendingAlertIdForPermission.value

private fun writePendingAlertId(pendingAlertIdForPermission: MutableState<String?>, alertId: String?) {
    pendingAlertIdForPermission.value = alertId
}

fun onLocationPermissionResult(
    scope: CoroutineScope,
    pendingAlertIdForPermission: MutableState<String?>,
    context: Context,
    perms: Map<String, Boolean>
) {
    // Either fine or coarse location counts as granted. A permission missing from the result map
    // gives null, and null == true is false.
    val granted = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        perms[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    // The pending id is written by dispatchSosAlert just before the permission request; if it is
    // still null, there is no alert to update and nothing happens.
    val targetAlertId = readPendingAlertId(pendingAlertIdForPermission)
    if (granted && targetAlertId != null) {
        // The scope comes from rememberCoroutineScope in the trigger button, so the GPS update is
        // cancelled if the button leaves composition before it finishes.
        scope.launch {
            applyVerifiedGpsToSosAlert(context = context, targetAlertId = targetAlertId)
        }
    }
}

/**
 * Returns the Job of the live GPS update when permission is already held, or Unit after starting
 * the permission request; fireSosNow ignores the value.
 */
fun dispatchSosAlert(
    context: Context,
    orderId: String,
    reporterRole: String,
    reporterName: String,
    fallbackGpsCoordinates: String,
    routeSummary: String,
    onSosDispatched: ((SosSupportAlert) -> Unit)?,
    scope: CoroutineScope,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    showHoldOrDoubleTapHint: MutableState<Boolean>,
    pendingAlertIdForPermission: MutableState<String?>
): Any {
    // The single-tap hint is cleared here, and this is the only place it is cleared.
    writeShowHintState(showHoldOrDoubleTapHint, false)
    // The alert is created at once with the fallback coordinates, so an alert exists even if
    // location is denied or never arrives.
    val createdAlert = SosSafetySupportManager.triggerSosAlert(
        context = context,
        orderId = orderId,
        reporterRole = reporterRole,
        reporterName = reporterName,
        gpsCoordinates = fallbackGpsCoordinates,
        routeSummary = routeSummary
    )
    // The id is stored because the permission callback receives only the permission results. Each
    // dispatch overwrites it, so a later grant updates the most recent alert.
    writePendingAlertId(pendingAlertIdForPermission, createdAlert.alertId)
    // The caller gets the alert as created, still holding the fallback coordinates, before any GPS
    // update is applied.
    onSosDispatched?.invoke(createdAlert)
    // With location permission, live GPS is applied in a coroutine; without it, both location
    // permissions are requested and onLocationPermissionResult handles the answer.
    return if (DeliveryProofAndGpsManager.hasLocationPermission(context)) {
        scope.launch { applyLiveGpsToSosAlert(context = context, createdAlert = createdAlert) }
    } else {
        locationPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
        // Unit gives the else branch a value to match the Any return type; the launch result has
        // no use here.
        Unit
    }
}

private fun handleSafetyButtonTap(
    fireSosNow: () -> Unit,
    lastSingleTapEpochMs: MutableLongState,
    showHoldOrDoubleTapHint: MutableState<Boolean>
) {
    val nowMs = System.currentTimeMillis()
    // Two taps count as a pair when they are at most 2.5 s apart. A first tap at 10,000 ms against
    // a stored 0 gives a gap of 10,000, so it is a single tap that is recorded with the hint
    // shown; a second tap at 11,200 ms gives 1,200 and fires the SOS.
    val isDoubleTap = nowMs - readLastSingleTapEpochMs(lastSingleTapEpochMs) <= 2_500L
    if (isDoubleTap) {
        // Resetting to 0 before firing means a third tap right after starts a new pair instead of
        // firing again.
        writeLastSingleTapEpochMs(lastSingleTapEpochMs, 0L)
        fireSosNow()
    } else {
        // The tap time is stored so the next tap can be measured against it, and the hint tells
        // the user to tap again or hold.
        writeLastSingleTapEpochMs(lastSingleTapEpochMs, nowMs)
        writeShowHintState(showHoldOrDoubleTapHint, true)
    }
}

private fun onHoldFireSos(
    fireSosNow: () -> Unit,
    lastSingleTapEpochMs: MutableLongState
) {
    // Clearing the stored tap time stops an earlier single tap from pairing with a tap after this
    // hold.
    writeLastSingleTapEpochMs(lastSingleTapEpochMs, 0L)
    fireSosNow()
}

private fun onDoubleTapFireSos(
    fireSosNow: () -> Unit,
    lastSingleTapEpochMs: MutableLongState
) {
    writeLastSingleTapEpochMs(lastSingleTapEpochMs, 0L)
    fireSosNow()
}

/**
 * SOS safety button of one order for one reporter: a hold, a double tap or a second tap within
 * 2.5 s raises an alert with the fallback GPS, which live GPS then replaces once location is
 * allowed. The open alert of this order and role shows in a card below the button.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SosSafetyTriggerButtonAndBanner(
    orderId: String,
    reporterRole: String,
    reporterName: String,
    fallbackGpsCoordinates: String,
    routeSummary: String,
    onSosDispatched: ((SosSupportAlert) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    remember(context) { SosSafetySupportManager.ensureLoaded(context) }
    val allAlerts = SosSafetySupportManager.sosAlerts.collectAsState()
    // Only the first unresolved alert matching both this order and this reporter role is shown,
    // even if the list holds more than one.
    val activeAlert = readAllAlerts(allAlerts).firstOrNull {
        !it.isResolved && it.orderId == orderId && it.reporterRole == reporterRole
    }
    // 0 means no single tap is waiting; any real tap time is far more than 2.5 s after 0.
    val lastSingleTapEpochMs = remember { mutableLongStateOf(0L) }
    val showHoldOrDoubleTapHint = remember { mutableStateOf(false) }
    val pendingAlertIdForPermission = remember { mutableStateOf<String?>(null) }
    // The permission result is handled with this composition's scope and pending-id state, so it
    // updates the alert this button created.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms -> onLocationPermissionResult(scope, pendingAlertIdForPermission, context, perms) }
    // One lambda serves the hold, the double click and the second-tap paths, so all three dispatch
    // the same alert.
    val fireSosNow: () -> Unit = {
        dispatchSosAlert(
            context, orderId, reporterRole, reporterName, fallbackGpsCoordinates, routeSummary,
            onSosDispatched, scope, locationPermissionLauncher, showHoldOrDoubleTapHint,
            pendingAlertIdForPermission
        )
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Because onDoubleClick is set, combinedClickable holds back onClick until the double-tap
        // timeout has passed; a quick pair of taps goes to onDoubleClick, while a slower second
        // tap within 2.5 s is paired in handleSafetyButtonTap.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClick = { onHoldFireSos(fireSosNow, lastSingleTapEpochMs) },
                    onDoubleClick = { onDoubleTapFireSos(fireSosNow, lastSingleTapEpochMs) },
                    onClick = { handleSafetyButtonTap(fireSosNow, lastSingleTapEpochMs, showHoldOrDoubleTapHint) }
                )
                .testTag("sos_safety_btn_$orderId"),
            shape = RoundedCornerShape(12.dp),
            color = if (activeAlert != null) SosDarkRed else SosCrimson
        ) {
            SosSafetyTriggerButton(activeAlert, showHoldOrDoubleTapHint)
        }
        // The alert card animates in once a matching unresolved alert appears in the collected
        // flow, and out once none matches.
        AnimatedVisibility(visible = activeAlert != null) {
            sosSafetyTriggerButtonAndBannerVisibility(activeAlert, orderId, context)
        }
    }
}

// Content row of the SOS safety trigger: round badge, title and subtitle, GPS icon.
@Composable
private fun SosSafetyTriggerButton(
    activeAlert: SosSupportAlert?,
    showHoldOrDoubleTapHint: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
            Surface(
                color = Color.White,
                shape = CircleShape,
                modifier = Modifier.size(32.dp)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Default.PriorityHigh,
                        contentDescription = "Emergency SOS",
                        tint = Color.Red,
                        modifier = Modifier.size(19.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column {
                // While an alert is open, a double tap runs the same dispatch again with the
                // current fallback coordinates.
                val sosBtnTitle = if (activeAlert != null) {
                    "🚨 SOS ALERT ACTIVE — TAP 2X TO REFRESH GPS"
                } else {
                    "🚨 SOS Safety Button (Hold or Double-Tap)"
                }
                Text(
                    text = sosBtnTitle,
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.ExtraBold
                )
                // The hint only shows while no alert is active
                val sosSubtitle = if (showHoldOrDoubleTapHint.value && activeAlert == null) {
                    "Tap once more or hold now to alert Support with live GPS!"
                } else {
                    "Alerts 24x7 Support & Admin with your current GPS coordinates"
                }
                Text(
                    text = sosSubtitle,
                    color = Color(0xFFFEE2E2),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        Icon(
            imageVector = Icons.Default.GpsFixed,
            contentDescription = "GPS Coordinates Attached",
            tint = Color.White,
            modifier = Modifier.size(20.dp)
        )
    }
}

// Animated content of the SOS safety trigger banner: shows the active alert card when an alert exists.
@Composable
fun AnimatedVisibilityScope.sosSafetyTriggerButtonAndBannerVisibility(activeAlert: SosSupportAlert?, orderId: String, context: Context) {
    // The null check is needed to pass a non-null alert. It also means that during the exit
    // animation after resolution, when activeAlert is already null, nothing is drawn while the
    // area hides.
    if (activeAlert != null) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("sos_active_alert_card_$orderId"),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = SosLightBg),
            border = BorderStroke(1.5.dp, SosCrimson)
        ) {
            // This calls the three-parameter overload below, not the trigger button of the same
            // name; the argument types decide which one is used.
            SosSafetyTriggerButtonAndBanner(activeAlert, orderId, context)
        }
    }
}

/**
 * Shares its name with the trigger button and differs only in parameters; it shows the alert's id,
 * time, coordinates and reporter with a resolve button.
 */
@Composable
fun SosSafetyTriggerButtonAndBanner(
    activeAlert: SosSupportAlert,
    orderId: String,
    context: Context
) {
    Card {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // SOS title
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Shield, null, modifier = Modifier.size(18.dp), tint = SosCrimson)
                    Spacer(
                        modifier = Modifier.width(6.dp)
                    )
                    Text(
                        "Emergency Support Alerted (${activeAlert.alertId})",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.ExtraBold,
                        color = SosDarkRed
                    )
                }
                // triggeredAt is shown as stored, with no formatting.
                Text(
                    activeAlert.triggeredAt,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = SosDarkRed
                )
            }

            // These coordinates are the fallback values until the manager updates the alert; since
            // the alert comes from the collected flow, the text changes when the updated alert is
            // emitted.
            Text(
                "📍 Dispatched GPS: ${activeAlert.gpsCoordinates}",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.ExtraBold,
                color = TrustNavy,
                modifier = Modifier.testTag("sos_dispatched_gps_text_$orderId")
            )
            Text(
                "Synced to Support & Admin Dispatch • Role: ${activeAlert.reporterRole} (${activeAlert.reporterName})",
                style = MaterialTheme.typography.bodySmall,
                color = SosDarkRed
            )

            // Resolve SOS button
            val resolveSosStroke = BorderStroke(1.dp, SosCrimson)
            // Resolving does not hide the card directly; it disappears once the flow emits the
            // alert as resolved and activeAlert becomes null.
            OutlinedButton(
                onClick = {
                    sosSafetyTriggerButtonAndBannerResolve(context, activeAlert)
                },
                modifier = Modifier.fillMaxWidth().testTag("sos_resolve_btn_$orderId"),
                border = resolveSosStroke,
                content = {
                    Icon(
                        Icons.Default.VolunteerActivism,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = Emerald800
                    )
                    Spacer(
                        modifier = Modifier.width(6.dp)
                    )
                    Text(
                        "Mark Safe & Resolve SOS Alert",
                        fontWeight = FontWeight.ExtraBold,
                        color = Emerald800
                    )
                }
            )
        }
    }
}

/**
 * Only the alert id is passed on, so the manager decides which stored alert is marked resolved.
 */
fun sosSafetyTriggerButtonAndBannerResolve(context: Context, activeAlert: SosSupportAlert) {
    SosSafetySupportManager.resolveSosAlert(context, activeAlert.alertId)
}

/**
 * Shows a banner listing the unresolved SOS alerts; shows nothing when there are none.
 */
@Composable
fun AdminSosSupportLiveBanner(
    modifier: Modifier = Modifier,
    onAlertClick: ((SosSupportAlert) -> Unit)? = null
) {
    val context = LocalContext.current

    // Ensure SOS alerts are loaded
    remember(context) {
        // Loads the alerts once per context during the first composition, before the flow is
        // collected below.
        SosSafetySupportManager.ensureLoaded(context)
    }

    val alerts by SosSafetySupportManager.sosAlerts.collectAsState()

    // Only non-resolved alerts
    val unresolvedAlerts = remember(alerts) {
        // The filtered list is worked out again only when a new alerts list arrives, not on every
        // recomposition.
        alerts.filter { !it.isResolved }
    }

    // With no unresolved alerts nothing is composed, so the modifier and onAlertClick go unused
    // until an alert appears.
    if (unresolvedAlerts.isEmpty()) {
        return
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("admin_live_sos_support_banner"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SosLightBg),
        border = BorderStroke(2.dp, SosCrimson),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        AdminSosSupportLiveBannerContent(unresolvedAlerts, onAlertClick)
    }
}

/**
 * Card content of the admin live SOS support banner: a title row with the alert count
 * and one row per unresolved alert with a resolve button.
 */
@Composable
fun ColumnScope.AdminSosSupportLiveBannerContent(
    unresolvedAlerts: List<SosSupportAlert>,
    onAlertClick: ((SosSupportAlert) -> Unit)? = null
) {
    // The context is read during composition for the resolve lambdas, which run outside it.
    val context = LocalContext.current

    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Warning, contentDescription = "Active SOS Support Alerts", tint = SosCrimson, modifier = Modifier.size(20.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text("🚨 LIVE SOS SAFETY ALERTS (${unresolvedAlerts.size})", color = SosDarkRed, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.ExtraBold)
            }
            Text("24x7 Support Feed", color = SosCrimson, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        }

        // A divider comes before every row, including the first, so it also separates the header
        // from the first alert.
        unresolvedAlerts.forEach { alert ->
            HorizontalDivider(color = SosCrimson.copy(alpha = 0.25f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (onAlertClick != null) {
                        // The click lambda is remembered per callback and alert, so a row gets a
                        // new lambda only when either of them changes; without a callback the row
                        // is not clickable.
                        val onClick = remember(onAlertClick, alert) { { onAlertClick(alert) } }
                        Modifier.clickable { onClick() }
                    } else {
                        Modifier
                    })
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("${alert.alertId} • ${alert.reporterRole}: ${alert.reporterName} (Order #${alert.orderId})", style = MaterialTheme.typography.labelMedium, color = TrustNavy, fontWeight = FontWeight.ExtraBold)
                    Text("📍 GPS: ${alert.gpsCoordinates}", style = MaterialTheme.typography.labelSmall, color = SosDarkRed, fontWeight = FontWeight.Bold)
                    // A blank route summary omits the line, so a row has two lines of text instead
                    // of three.
                    if (alert.routeSummary.isNotBlank()) {
                        Text(alert.routeSummary, style = MaterialTheme.typography.bodySmall, color = Color(0xFF475569))
                    }
                }
                // The resolve lambda is remembered per context and alert. After a resolve the row
                // stays until the flow emits the alert as resolved, and when none are left the
                // whole banner disappears.
                val resolveClick = remember(context, alert) { { resolveAlertHandler(context, alert) } }
                Button(
                    onClick = resolveClick,
                    modifier = Modifier.testTag("admin_resolve_sos_btn_${alert.alertId}"),
                    colors = ButtonDefaults.buttonColors(containerColor = SosCrimson)
                ) {
                    Text("Resolve & Ack", style = MaterialTheme.typography.labelSmall, color = Color.White)
                }
            }
        }
    }
}

// Click action of an alert row in the admin SOS banner: passes the alert to the caller.
private fun alertClickHandler(onAlertClick: (SosSupportAlert) -> Unit, alert: SosSupportAlert) {
    onAlertClick(alert)
}

// Resolve action of an alert row in the admin SOS banner.
private fun resolveAlertHandler(context: Context, alert: SosSupportAlert) {
    SosSafetySupportManager.resolveSosAlert(context, alert.alertId)
}
