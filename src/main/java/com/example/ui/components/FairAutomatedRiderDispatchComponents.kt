/*
 * Draws a single Compose card that shows the live state of the fair rider dispatch and lets the
 * viewer trigger dispatch actions. The caller passes in the repository, the current orders and the
 * rider list. The card also reads two state streams from AutomatedFairRiderAssignmentEngine: the
 * audit log and the active offers keyed by order. Top to bottom it shows a header, a scrollable
 * row of rider chips, a banner for unassigned searching orders, the current sequential offer and
 * the latest audit entry. Every button calls the engine with the same repository and passes the
 * outcome text to onStatusMessage.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository
import java.util.Locale

/**
 * This is the only colour here declared without private, so code outside this file can use it. The
 * other palette values are visible only inside this file.
 */
val FairEmerald = Color(0xFF059669)
private val FairEmeraldBg = Color(0xFFECFDF5)
private val FairNavy = Color(0xFF0D1B2A)
private val FairTeal = Color(0xFF00A896)
private val FairOrange = Color(0xFFFF6B35)
private val FairAmber = Color(0xFFD97706)

/**
 * The roleView value "RIDER" switches the queue caption and adds the pass-order button. Any other
 * value uses the customer wording. The Boolean passed to onStatusMessage is true when an action
 * did not produce an assignment or acceptance, and false when it did.
 */
@Composable
fun FairAutoRiderDispatchSummaryCard(
    repository: SharedOrderRepository,
    orders: List<CustomerOrder>,
    riders: List<RiderProfile>,
    roleView: String = "CUSTOMER",
    selectedRiderId: String? = null,
    onSelectRiderProfile: ((RiderProfile) -> Unit)? = null,
    onStatusMessage: ((String, Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Keeps the active rider fleet balanced
    LaunchedEffect(Unit) {
        // Because the key is Unit, this runs once when the card enters composition and does not
        // run again on recomposition. It runs again only if the card leaves composition and comes
        // back.
        AutomatedFairRiderAssignmentEngine.ensureBalancedActiveRiderFleet(repository)
    }

    // collectAsState with no initial value needs a StateFlow, so both values always hold the
    // current state. Each new emission recomposes the card.
    val auditLog by AutomatedFairRiderAssignmentEngine.dispatchAuditLog.collectAsState()
    val activeOffers by AutomatedFairRiderAssignmentEngine.activeOffersByOrder.collectAsState()

    // Identify waiting orders
    val searchingOrders = orders.filter {
        // An order waits only while both conditions hold. For example, an order with status
        // SEARCHING_RIDER and assignedRiderId "" still counts, because a blank id is treated the
        // same as null.
        it.orderStatus == OrderStatus.SEARCHING_RIDER && it.assignedRiderId.isNullOrBlank()
    }

    // The test tag includes roleView, so a customer card and a rider card on one screen still have
    // different tags.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("fair_auto_rider_dispatch_card_$roleView"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
        border = BorderStroke(1.5.dp, FairEmerald.copy(alpha = 0.55f))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Header Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title block all the width the policy badge does not use, so
                // long titles wrap instead of pushing the badge off the row.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                    Surface(
                        modifier = Modifier.size(36.dp),
                        shape = CircleShape,
                        color = FairEmerald
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                            Column {
                            }
                        }
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        Text(
                            text = "Auto Rider Discovery • Zero-Partiality Fair Queue",
                            fontWeight = FontWeight.ExtraBold,
                            color = FairNavy,
                            style = MaterialTheme.typography.titleSmall
                        )
                        Text(
                            text = "Sabhi Riders Ko Barabar Automatic Order • ₹150 Debt & Active-Order Guard",
                            color = FairEmerald,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                // Policy Badge
                Surface(
                    color = FairEmeraldBg,
                    shape = RoundedCornerShape(20.dp),
                    border = BorderStroke(1.dp, FairEmerald)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                        Column {
                        }
                    }
                }
            }

            // Rider List / Fair Rotation Queue Chip rendering
            Text(
                text = if (roleView == "RIDER") "Tap any Rider below to view their live dashboard & fair turn (${riders.size} Active Fleet Riders):" else "Live Multi-Rider Fair Rotation Queue (${riders.count { it.isOnline }}/${riders.size} Online):",
                color = Color(0xFF475569),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )

            // Horizontal scrolling lets any number of chips fit on one line. rememberScrollState
            // keeps the scroll offset across recompositions.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each rider causes one scan of the full order list, so the work grows with riders
                // times orders on every recomposition.
                riders.forEach { rider ->
                    val activeOrderForRider = orders.find {
                        // These four statuses count as a rider's active job. find returns only the
                        // first match, so a rider with two such orders shows the id of only one.
                        it.assignedRiderId == rider.riderId &&
                                listOf(OrderStatus.RIDER_ASSIGNED, OrderStatus.ARRIVED_AT_PICKUP, OrderStatus.PICKED_UP, OrderStatus.IN_TRANSIT).contains(it.orderStatus)
                    }

                    // The displayed count adds the engine's fair count to the rider's completed
                    // orders for today. For example, an engine count of 2 plus 3 completed today
                    // shows "Fair Orders: 5".
                    val assignedFairCount = AutomatedFairRiderAssignmentEngine.getRiderFairAssignedCount(rider.riderId) + rider.completedOrdersToday
                    val isSelectedRider = selectedRiderId == rider.riderId

                    // The order of the branches sets priority: offline, then debt, then busy. A
                    // rider who is online, owes 200.0 and holds an active order shows red, not
                    // orange. The test is strictly greater than 150.0, so a debt of exactly 150.0
                    // still counts as ready.
                    val statusColor = when {
                        !rider.isOnline -> Color(0xFF64748B) // Offline Gray
                        rider.commissionDebtInr > 150.0 -> Color(0xFFDC2626) // DEBT BLOCKED
                        activeOrderForRider != null -> FairOrange // BUSY
                        else -> FairEmerald // READY
                    }

                    // These branches must stay in the same order as statusColor above, or a chip's
                    // label and colour will disagree.
                    val statusText = when {
                        !rider.isOnline -> "OFFLINE"
                        rider.commissionDebtInr > 150.0 -> "DEBT > ₹150"
                        activeOrderForRider != null -> "BUSY (#${activeOrderForRider.orderId})"
                        else -> "READY (NEXT)"
                    }

                    // The clickable modifier is added only when a callback exists, so without one
                    // the chips take no taps and show no ripple. For the selected rider, the
                    // orange two-dp border replaces the status-coloured border.
                    Surface(
                        modifier = Modifier
                            .then(if (onSelectRiderProfile != null) Modifier.clickable { onSelectRiderProfile(rider) } else Modifier)
                            .testTag("fair_queue_rider_chip_${rider.riderId}"),
                        shape = RoundedCornerShape(12.dp),
                        color = if (isSelectedRider) Color(0xFFFFF7ED) else Color(0xFFF8FAFC),
                        border = BorderStroke(if (isSelectedRider) 2.dp else 1.dp, if (isSelectedRider) FairOrange else statusColor.copy(alpha = 0.5f))
                    ) {
                        Column(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // A vehicle whose name contains "TRUCK" or equals "AUTO" gets the
                                // shipping icon, and every other type gets the bike icon. The
                                // content description is null, so accessibility services skip the
                                // icon and read the rider name next to it.
                                Icon(
                                    imageVector = if (rider.vehicleType.name.contains("TRUCK") || rider.vehicleType.name == "AUTO") Icons.Filled.LocalShipping else Icons.AutoMirrored.Filled.DirectionsBike,
                                    contentDescription = null,
                                    modifier = Modifier.size(15.dp),
                                    tint = statusColor
                                )
                                Text(
                                    text = rider.name,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = FairNavy,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }

                            Text(
                                text = "${rider.vehicleType.title} • Fair Orders: $assignedFairCount",
                                color = Color(0xFF334155),
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelSmall
                            )

                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Surface(
                                    color = statusColor.copy(alpha = 0.14f),
                                    shape = RoundedCornerShape(6.dp)
                                ) {
                                    Text(
                                        text = statusText,
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                        color = statusColor,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                                // Locale.US keeps the format the same on every device locale.
                                // "%.0f" rounds to whole rupees, so a debt of 149.6 shows "Debt
                                // ₹150" while the chip still says READY, because 149.6 is not over
                                // 150.0.
                                Text(
                                    text = String.format(Locale.US, "Debt ₹%.0f", rider.commissionDebtInr),
                                    color = Color(0xFF64748B),
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
            }

            // Target Searching Orders List / Retry
            if (searchingOrders.isNotEmpty()) {
                // The banner appears only while at least one order matches the filter above. It
                // disappears on the next recomposition once the orders passed in no longer match.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFFFFBEB),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, FairAmber)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "⏳ ${searchingOrders.size} Order(s) in SEARCHING_RIDER Queue",
                                fontWeight = FontWeight.ExtraBold,
                                color = Color(0xFF92400E),
                                style = MaterialTheme.typography.labelMedium
                            )
                            Text(
                                text = "Waiting for an eligible online rider with 0 active orders & debt ≤ ₹150.",
                                color = Color(0xFFB45309),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        
                        // When any order was assigned, the message reports how many. Otherwise it
                        // shows the first result's message, or the fixed fallback text if the
                        // result list is empty or that message is null. The error flag is true
                        // exactly when nothing was assigned.
                        Button(
                            onClick = {
                                val results = AutomatedFairRiderAssignmentEngine.retryAllSearchingOrdersFairly(repository)
                                val assignedCount = results.count { it.assignedRider != null }
                                val msg = if (assignedCount > 0) "Auto-assigned $assignedCount searching order(s) to next eligible rider!" else results.firstOrNull()?.message ?: "Still searching for an available eligible rider."
                                onStatusMessage?.invoke(msg, assignedCount == 0)
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = FairAmber),
                            modifier = Modifier.testTag("retry_searching_orders_fair_btn")
                        ) {
                            Text("Retry Queue Now", color = Color.White, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Active Sequential Offer / Race Status
            val currentOffer = activeOffers.values.firstOrNull()
            // Only one offer is shown: the first value the map yields. Offers for other orders are
            // not shown here even when several are active.
            if (currentOffer != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFEFF6FF),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, Color(0xFF3B82F6))
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // The timeout is read once per composition and shown as a fixed number
                            // of seconds. The card does not count it down.
                            val timerSeconds = AutomatedFairRiderAssignmentEngine.offerTimeoutSeconds
                            Text(
                                text = "📡 Offer #${currentOffer.attemptNumber} → ${currentOffer.offeredRiderName} (${timerSeconds}s Timeout)",
                                fontWeight = FontWeight.ExtraBold,
                                color = Color(0xFF1E3A8A),
                                style = MaterialTheme.typography.labelMedium
                            )
                            Text(
                                text = currentOffer.statusNote,
                                color = Color(0xFF1D4ED8),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }

                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // The accept button claims the order for the rider named in the shown
                            // offer. Success sends a message with the error flag false, and
                            // failure sends a message with the flag true. The text names an
                            // earlier claim or an expired offer as possible causes.
                            Button(
                                onClick = {
                                    val accepted = AutomatedFairRiderAssignmentEngine.claimOrderAtomicallyByRider(
                                        repository,
                                        currentOffer.orderId,
                                        currentOffer.offeredRiderId
                                    )
                                    if (accepted.isSuccess) {
                                        onStatusMessage?.invoke("Order #${currentOffer.orderId} accepted by ${currentOffer.offeredRiderName}!", false)
                                    } else {
                                        onStatusMessage?.invoke("Order #${currentOffer.orderId} could not be accepted. It may already be claimed or the offer has expired.", true)
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = FairEmerald),
                                modifier = Modifier.testTag("accept_sequential_offer_btn")
                            ) {
                                Text("Accept Order", color = Color.White, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                            }

                            // The order and rider ids are copied into locals before the call. The
                            // engine's message is forwarded, flagged as an error when no rider
                            // ended up assigned.
                            OutlinedButton(
                                onClick = {
                                    val currentOrderId = currentOffer.orderId
                                    val currentOfferedRiderId = currentOffer.offeredRiderId
                                    val assignRes = AutomatedFairRiderAssignmentEngine.handleOfferTimeoutAndAdvanceNext(repository, currentOrderId, currentOfferedRiderId, false)
                                    onStatusMessage?.invoke(assignRes.message, assignRes.assignedRider == null)
                                },
                                modifier = Modifier.testTag("timeout_skip_next_rider_btn")
                            ) {
                                Text("Pass / Skip", color = Color(0xFFE53935), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // Live Audit Logs
            val logs = auditLog
            if (logs.isNotEmpty()) {
                // The card treats the first log entry as the newest. Only that one entry is drawn.
                val latestLog = logs.first()
                HorizontalDivider(color = Color(0xFFE2E8F0))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "⚡ Latest Auto-Dispatch (${latestLog.timestampLabel}): ${latestLog.detail}",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF334155),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium
                    )

                    // The pass-order button exists only in the rider view, and only while there is
                    // a matching assigned order.
                    if (roleView == "RIDER") {
                        // With no selected rider, this picks the first RIDER_ASSIGNED order of any
                        // rider. With a selected rider, it picks only that rider's order.
                        val currentAssignedOrder = orders.firstOrNull { it.orderStatus == OrderStatus.RIDER_ASSIGNED && (selectedRiderId == null || it.assignedRiderId == selectedRiderId) }
                        // The non-blank check here is what makes the !! on assignedRiderId in the
                        // click handler below succeed, because the captured order cannot change
                        // between the check and the click.
                        if (currentAssignedOrder != null && !currentAssignedOrder.assignedRiderId.isNullOrBlank()) {
                            Spacer(modifier = Modifier.width(8.dp))
                            // The reject call passes a fixed reason text, and the result is
                            // reported the same way as the skip button's. The error flag is true
                            // when no next rider was assigned.
                            OutlinedButton(
                                onClick = {
                                    val reassignResult = AutomatedFairRiderAssignmentEngine.rejectOrderAndAutoReassignNext(
                                        repository,
                                        currentAssignedOrder.orderId,
                                        currentAssignedOrder.assignedRiderId!!,
                                        "Passed to next fair-queue rider"
                                    )
                                    onStatusMessage?.invoke(reassignResult.message, reassignResult.assignedRider == null)
                                },
                                modifier = Modifier.testTag("pass_order_to_next_fair_rider_btn")
                            ) {
                                Text("Pass Order to Next Fair Rider", color = Color(0xFFE53935), style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        }
    }
}
