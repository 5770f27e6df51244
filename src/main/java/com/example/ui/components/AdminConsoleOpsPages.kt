/*
 * Renders the admin console's pages (dashboard, orders, live tracking, riders, customers, KYC) as
 * stacks of cards built from AdminConsoleState, the order list and several managers' state flows.
 * Each page reads the current riders, customers or complaints from the state, collects the manager
 * flows it needs, and recomposes when any of them changes. Admin actions call the operations
 * manager, the assignment engine or the registration manager directly, or launch suspend helpers
 * on a composition-scoped coroutine scope. Their outcome is reported by writing a message into
 * state.banner. The liveOrderStatuses set defines "on the road" everywhere here: the dashboard's
 * Live count, the live-tracking list and each rider's active order.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.cloud.RiderApprovalWorkflowStatus
import com.example.data.cloud.RiderRegistrationApprovalManager
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.ComplaintResolutionStatus
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.data.model.RiderProfile
import com.example.security.RiderBatteryPowerMonitor
import com.example.security.RiderOverspeedAlarmManager
import com.example.ui.screens.admin.AdminCustomerCardContent
import com.example.ui.screens.admin.RiderKycApproveAction
import com.example.ui.screens.admin.RiderKycRejectAction
import com.example.ui.screens.admin.applyCustomerModeration
import com.example.ui.screens.admin.decideRiderKyc
import kotlinx.coroutines.launch

/** Orders still moving between search and drop. */
private val liveOrderStatuses = setOf(
    OrderStatus.RIDER_ASSIGNED, OrderStatus.ARRIVED_AT_PICKUP, OrderStatus.PICKED_UP, OrderStatus.IN_TRANSIT
)

/**
 * Picks the accent used for an order card's status: amber while searching, emerald when delivered,
 * crimson when cancelled, and indigo for every other status, including all the live ones.
 */
private fun orderStatusColor(status: OrderStatus, palette: AdminExecColors) = when (status) {
    OrderStatus.SEARCHING_RIDER -> palette.accentAmber
    OrderStatus.DELIVERED -> palette.accentEmerald
    OrderStatus.CANCELLED -> palette.accentCrimson
    else -> palette.accentIndigo
}

/** One live count on the dashboard. */
@Composable
private fun AdminCountTile(label: String, value: Int, palette: AdminExecColors, modifier: Modifier) {
    // The caller supplies the modifier, so the weight that splits a row and the test tag both come
    // from the dashboard row rather than from the tile.
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = palette.surface) {
        Column(Modifier.padding(8.dp)) {
            Text("$value", color = palette.accentTeal, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
            Text(label, color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * DASHBOARD: live counts, the SOS live banner with resolve, the fair-dispatch summary card with
 * its queue actions and fleet balancing, and the fleet sync. The poller runs for the whole console.
 */
@Composable
internal fun AdminDashboardPage(state: AdminConsoleState, orders: List<CustomerOrder>, palette: AdminExecColors) {
    // The context is captured here during composition because the fleet sync runs later inside a
    // coroutine, where LocalContext cannot be read.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val riders = state.riders.value
    val sosAlerts by SosSafetySupportManager.sosAlerts.collectAsState()
    // Passed to the sync call as a MutableState, not as its value, because that call is its only
    // writer here; while it is true, the button is disabled and reads Syncing….
    val isSyncLoading = remember { mutableStateOf(false) }
    // Each entry pairs a label with a count. Live counts only the four in-transit statuses, so
    // searching, delivered and cancelled orders fall outside it. SOS counts only unresolved
    // alerts, and Open Complaints counts only OPEN ones.
    val counts = listOf(
        "Orders" to orders.size,
        "Searching" to orders.count { it.orderStatus == OrderStatus.SEARCHING_RIDER },
        "Live" to orders.count { it.orderStatus in liveOrderStatuses },
        "Delivered" to orders.count { it.orderStatus == OrderStatus.DELIVERED },
        "Riders Online" to riders.count { it.isOnline },
        "Customers" to state.customers.value.size,
        "Open Complaints" to state.complaints.value.count { it.status == ComplaintResolutionStatus.OPEN },
        "SOS" to sosAlerts.count { !it.isResolved }
    )
    // Eight counts chunked by two give four rows of two equal-weight tiles; an odd count would
    // leave a single tile filling the last row. The test tag reuses the label as is, spaces
    // included, e.g. admin_count_Riders Online.
    counts.chunked(2).forEach { pair ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            pair.forEach { (label, value) -> AdminCountTile(label, value, palette, Modifier.weight(1f).testTag("admin_count_$label")) }
        }
    }
    // The dispatch card reports through onStatusMessage; only its first argument reaches the
    // banner, and the second is ignored.
    AdminSosSupportLiveBanner()
    FairAutoRiderDispatchSummaryCard(
        repository = state.repository,
        orders = orders,
        riders = riders,
        roleView = "ADMIN",
        onStatusMessage = { msg, _ -> state.banner.value = msg }
    )
    // The launch belongs to the remembered scope, so a sync still running is cancelled if the
    // dashboard leaves composition.
    OutlinedButton(
        onClick = { scope.launch { quickDeliveryFleetSync(state.repository, context, isSyncLoading) } },
        enabled = !isSyncLoading.value,
        modifier = Modifier.fillMaxWidth().testTag("admin_fleet_sync_btn")
    ) {
        Text(if (isSyncLoading.value) "Syncing…" else "⟳ Fleet Sync", color = palette.accentTeal, fontWeight = FontWeight.Bold)
    }
}

/**
 * ORDERS: each order card with its OTP and auto-step actions, then the admin interventions:
 * force-release to the queue, reassign to a rider, cancel.
 */
@Composable
internal fun AdminOrdersPage(state: AdminConsoleState, orders: List<CustomerOrder>, palette: AdminExecColors) {
    val context = LocalContext.current
    // The empty-state text is shown alongside the loop, which then renders nothing for an empty
    // list.
    if (orders.isEmpty()) Text("No orders yet.", color = palette.textSecondary)
    // Newest placedAt first; orders with equal timestamps keep their incoming order because the
    // sort is stable.
    orders.sortedByDescending { it.placedAt }.forEach { order ->
        val isDelivered = order.orderStatus == OrderStatus.DELIVERED
        val isCancelled = order.orderStatus == OrderStatus.CANCELLED
        AdminConsoleCard(palette, Modifier.testTag("admin_order_card_${order.orderId}")) {
            // The auto-step callback runs the assignment engine synchronously for this one order
            // and shows the engine's message in the banner, whether or not a rider was assigned.
            OrderCardColumnContent(
                order, palette, isDelivered, isCancelled, false, orderStatusColor(order.orderStatus, palette), context, state.repository,
                onExecuteAutoStepNow = {
                    state.banner.value = AutomatedFairRiderAssignmentEngine.autoDiscoverAndAssignOrder(state.repository, order.orderId).message
                }
            )
            // The interventions row appears only while an order is neither delivered nor
            // cancelled.
            if (!isDelivered && !isCancelled) {
                // Remembered at this position inside the loop, so each rendered order card has its
                // own open flag; it is cleared on dismiss and on any pick.
                var reassignOpen by remember { mutableStateOf(false) }
                Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The manager's boolean result chooses between the released and
                    // cannot-be-released messages, so the banner always changes on tap.
                    OutlinedButton(
                        onClick = {
                            val released = QuickDeliveryOperationsManager.adminForceReleaseOrderToSearching(context, state.repository, order.orderId)
                            state.banner.value = if (released) "Order #${order.orderId} released to the rider queue" else "Order #${order.orderId} cannot be released now"
                        },
                        modifier = Modifier.weight(1f).testTag("admin_force_release_${order.orderId}"),
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) { Text("Release", style = MaterialTheme.typography.labelSmall, maxLines = 1) }
                    // The Box anchors the dropdown under the Reassign button and carries the row
                    // weight so all three buttons share the width equally.
                    Box(Modifier.weight(1f)) {
                        OutlinedButton(onClick = { reassignOpen = true }, modifier = Modifier.fillMaxWidth().testTag("admin_reassign_${order.orderId}"), contentPadding = PaddingValues(horizontal = 4.dp)) {
                            Text("Reassign", style = MaterialTheme.typography.labelSmall, maxLines = 1)
                        }
                        DropdownMenu(expanded = reassignOpen, onDismissRequest = { reassignOpen = false }) {
                            // Lists every rider except the one currently assigned, so a pick
                            // always names a different rider.
                            state.riders.value.filter { it.riderId != order.assignedRiderId }.forEach { rider ->
                                DropdownMenuItem(
                                    text = { Text("${rider.name} (${rider.riderId})") },
                                    modifier = Modifier.testTag("admin_reassign_${order.orderId}_to_${rider.riderId}"),
                                    onClick = {
                                        reassignOpen = false
                                        if (QuickDeliveryOperationsManager.reassignOrderToRider(context, state.repository, order.orderId, rider)) {
                                            // The banner changes only when the manager reports
                                            // success; a failed reassignment leaves the previous
                                            // message in place.
                                            state.banner.value = "Order #${order.orderId} reassigned to ${rider.name}"
                                        }
                                    }
                                )
                            }
                        }
                    }
                    // Cancels with an empty reason and ADMIN as the fourth argument; as with
                    // reassign, only success writes the banner.
                    Button(
                        onClick = {
                            if (QuickDeliveryOperationsManager.cancelOrderWithReason(context, state.repository, order.orderId, "", "ADMIN")) {
                                state.banner.value = "Order #${order.orderId} cancelled"
                            }
                        },
                        modifier = Modifier.weight(1f).testTag("admin_cancel_${order.orderId}"),
                        colors = ButtonDefaults.buttonColors(containerColor = palette.accentCrimson),
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) { Text("Cancel", style = MaterialTheme.typography.labelSmall, maxLines = 1) }
                }
            }
        }
    }
}

/** LIVE_TRACKING: a live-tracking card with its ETA for every order on the road. */
@Composable
internal fun AdminLiveTrackingPage(orders: List<CustomerOrder>, palette: AdminExecColors) {
    // The coordinate map is not read directly; it is used as a remember key so that each new
    // position report recomputes every ETA.
    val liveCoords by QuickDeliveryOperationsManager.riderLiveCoordsByOrder.collectAsState()
    // Only orders in liveOrderStatuses get a card, so searching, delivered and cancelled orders
    // are omitted.
    val live = orders.filter { it.orderStatus in liveOrderStatuses }
    if (live.isEmpty()) Text("No orders on the road.", color = palette.textSecondary)
    live.forEach { order ->
        // The ETA from the rider's last reported position, else from the trip distance at the
        // same 24 km/h the operations manager uses.
        val eta = remember(order, liveCoords) {
            // Fallback example: a 6 km trip gives 6 / 24 × 60 = 15 minutes. A 0.2 km trip gives
            // 0.5, which ceil and the lower bound turn into 1. A 50 km trip gives 125, which is
            // capped at 90.
            QuickDeliveryOperationsManager.computeLiveRiderEtaKmAndMins(order)?.second
                ?: kotlin.math.ceil(order.distanceKm / 24.0 * 60.0).toInt().coerceIn(1, 90)
        }
        AdminConsoleCard(palette, Modifier.testTag("admin_live_tracking_${order.orderId}")) {
            EnterpriseLiveTrackingCardContent(order, eta)
        }
    }
}

/**
 * RIDERS: each rider's summary card; its sheet button opens the full rider card (call, deactivate,
 * live selfie, documents) with the check-in, document and stats sections below it. Then the
 * commission debt settlement rows and the document expiry tracker.
 */
@Composable
internal fun AdminRidersPage(state: AdminConsoleState, orders: List<CustomerOrder>, palette: AdminExecColors) {
    val context = LocalContext.current
    val riders = state.riders.value
    // One shared value says which rider's full sheet is open; only the card whose riderId matches
    // it expands.
    val openSheet by RiderSheetAction.openRiderSheet.collectAsState()
    val tipsByOrder by RiderFeedbackManager.tipsByOrder.collectAsState()
    val selfies by RiderLiveSelfieCallAndExcelManager.selfieCheckIns.collectAsState()
    val overspeed by RiderOverspeedAlarmManager.state.collectAsState()
    val battery by RiderBatteryPowerMonitor.powerState.collectAsState()
    // Used for its side effect: the two loads run during the first composition and again only if
    // the context changes.
    remember(context) { RiderFeedbackManager.ensureLoaded(context); RiderLiveSelfieCallAndExcelManager.ensureLoaded(context) }
    riders.forEach { rider ->
        val riderOrders = orders.filter { it.assignedRiderId == rider.riderId }
        // The rider's first order in a live status, or null when none of the rider's orders is on
        // the road.
        val activeOrder = riderOrders.firstOrNull { it.orderStatus in liveOrderStatuses }
        // Sums tips over the rider's orders, counting a missing entry as 0; orders tipped 20 and
        // untipped give 20.
        val tips = riderOrders.sumOf { tipsByOrder[it.orderId] ?: 0 }
        // The vault is rebuilt only when the rider value changes, not on every recomposition.
        val vault = remember(rider) { RiderLiveSelfieCallAndExcelManager.getCompleteDocumentVaultForRider(rider) }
        AdminConsoleCard(palette, Modifier.testTag("admin_rider_card_${rider.riderId}")) {
            // The builder's result is invoked with the card's content receiver, so the summary
            // lays out inside the card's own column.
            EnterpriseRiderCardContent(rider, palette, false, vault, tips, riders, state.repository)(this)
            if (openSheet?.rider?.riderId == rider.riderId) {
                // Keyed on the selfie flow as well, so a new check-in for any rider refreshes the
                // latest selfie shown for this one.
                val selfie = remember(rider, selfies) { RiderLiveSelfieCallAndExcelManager.getLatestSelfieForRider(rider.riderId, rider.name) }
                HorizontalDivider()
                RiderCardContent(activeOrder, rider, selfie, rider.email, vault, tips, riderOrders, overspeed, battery, context, riders, state.repository)(this)
                LiveSelfieCheckInContent(selfie.selfieBitmap, rider, selfie)()
                RiderCompleteDocumentsSection(vault, rider).Content()
                RiderStatsContent(rider, tips, riderOrders, activeOrder, overspeed, battery).Content()
                // Clearing the shared value collapses the sheet on every card, because this value
                // is the only thing keeping it open.
                TextButton(onClick = { RiderSheetAction.openRiderSheet.value = null }, modifier = Modifier.align(Alignment.End)) {
                    Text("Close", color = palette.accentTeal)
                }
            }
        }
    }
    AdminSectionTitle("Commission Debt Settlement", palette)
    // A second pass over the same riders gives each one a settlement card after all the summary
    // cards; its vault is remembered separately from the first loop's.
    riders.forEach { rider ->
        val vault = remember(rider) { RiderLiveSelfieCallAndExcelManager.getCompleteDocumentVaultForRider(rider) }
        AdminConsoleCard(palette, Modifier.testTag("admin_rider_settlement_${rider.riderId}")) {
            with(RiderSettlementCardContent(state.repository, rider, context, vault, false, state.banner)) { invoke() }
        }
    }
    // The document expiry tracker receives the whole rider list and closes the page.
    AdminRiderDocExpiryCard(riders)
}

/**
 * CUSTOMERS: one card per customer with the moderation body (suspend, reinstate, zero penalty),
 * the master record with its call button, and the customer's orders.
 */
@Composable
internal fun AdminCustomersPage(state: AdminConsoleState, orders: List<CustomerOrder>, palette: AdminExecColors) {
    val scope = rememberCoroutineScope()
    val customers = state.customers.value
    // Joins stored profile ids with ids seen only on orders; distinct keeps the first occurrence,
    // so profile customers come first and order-only customers follow.
    val ids = (customers.map { it.customerId } + orders.map { it.customerId }).distinct()
    ids.forEach { customerId ->
        val profile = customers.firstOrNull { it.customerId == customerId }
        val customerOrders = orders.filter { it.customerId == customerId }.sortedByDescending { it.placedAt }
        // The most recent order, because the list above is sorted newest first.
        val last = customerOrders.firstOrNull()
        // Name and phone prefer the profile and fall back to the latest order. Email comes only
        // from the profile. Landmarks are left blank, and both coordinate fields read as "lat,
        // lng" from the latest order, or empty when there are no orders. isStorageSaved is true
        // only when a profile exists.
        val record = AdminCustomerMasterRecord(
            customerId = customerId,
            customerName = profile?.name ?: last?.customerName.orEmpty(),
            customerPhone = profile?.mobileNumber ?: last?.customerPhone.orEmpty(),
            customerEmail = profile?.email.orEmpty(),
            isLoggedInSession = false,
            isStorageSaved = profile != null,
            defaultPickupAddress = last?.pickupAddress?.fullAddress.orEmpty(),
            defaultPickupLandmark = "",
            defaultDropAddress = last?.dropAddress?.fullAddress.orEmpty(),
            defaultDropLandmark = "",
            pickupCoords = last?.let { "${it.pickupAddress.lat}, ${it.pickupAddress.lng}" }.orEmpty(),
            dropCoords = last?.let { "${it.dropAddress.lat}, ${it.dropAddress.lng}" }.orEmpty(),
            customerOrders = customerOrders
        )
        AdminConsoleCard(palette, Modifier.testTag("admin_customer_card_$customerId")) {
            if (profile != null) {
                // The card's third argument tells whether the penalty stays due, so the reset is
                // its opposite; the fourth is the reason (the at-fault order ids).
                AdminCustomerCardContent(profile) { id, suspend, keepPenalty, reason ->
                    scope.launch {
                        // Runs as a coroutine; the helper receives the customers state and the
                        // banner along with the decision.
                        applyCustomerModeration(state.repository, id, suspend, reason, !keepPenalty, state.adminToken, state.customers, state.banner)
                    }
                }(this)
            }
            CustomerCardContent(record, false)
            // The customer's orders follow the master record, newest first.
            customerOrders.forEach { AdminCustomerOrderContent(it) }
        }
    }
}

/**
 * KYC: each rider's KYC card (confirm, request re-upload), then the rider registrations awaiting a
 * decision with approve and reject; a decision updates the registration and the rider's KYC.
 */
@Composable
internal fun AdminKycPage(state: AdminConsoleState, palette: AdminExecColors) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loads the registrations during the first composition and again only when the context
    // changes.
    remember(context) { RiderRegistrationApprovalManager.ensureLoaded(context) }
    // Kept as a State rather than delegated, because the same holder is passed whole into each
    // rider's KYC card.
    val regRecords = RiderRegistrationApprovalManager.registrationsByKey.collectAsState()
    val riders = state.riders.value
    riders.forEach { rider ->
        val vault = remember(rider) { RiderLiveSelfieCallAndExcelManager.getCompleteDocumentVaultForRider(rider) }
        AdminConsoleCard(palette, Modifier.testTag("admin_kyc_card_${rider.riderId}")) {
            // Every rider gets a KYC card whatever the state of their registration; the
            // registration list below is separate.
            EnterpriseKycPageColumnContent(rider, vault, false, riders, state.repository, regRecords, context, state.banner)(this)
        }
    }
    AdminSectionTitle("Rider Registrations", palette)
    // Every registration not yet APPROVED is listed, so rejected ones stay visible and can be
    // decided again.
    val pending = regRecords.value.values.filter { it.approvalStatus != RiderApprovalWorkflowStatus.APPROVED }
    if (pending.isEmpty()) Text("No registrations awaiting a decision.", color = palette.textSecondary)
    pending.forEach { rec ->
        val onKycDecision: (String, Boolean, String) -> Unit = { riderId, approve, note ->
            if (approve && RiderRegistrationApprovalManager.approveRiderByAdmin(context, rec.riderKey, note) == null) {
                // An approval the manager refuses by returning null ends here with this message,
                // and the rider's KYC is not changed.
                state.banner.value = "Registration of ${rec.name} (${rec.riderId}) cannot be approved: KYC not verified"
            } else {
                // Reached on an approval the manager accepted, or on any rejection. A rejection
                // first updates the registration; then both paths launch decideRiderKyc with the
                // riderId the action passed.
                if (!approve) RiderRegistrationApprovalManager.rejectRiderByAdmin(context, rec.riderKey, note)
                scope.launch { decideRiderKyc(state.repository, riderId, approve, note, state.adminToken, state.riders, state.banner) }
            }
        }
        // When no rider matches the registration, a minimal profile is built from its id, name and
        // phone, so both buttons always have a rider.
        val rider = riders.firstOrNull { it.riderId == rec.riderId } ?: RiderProfile(rec.riderId, rec.name, rec.phone)
        AdminConsoleCard(palette, Modifier.testTag("admin_registration_${rec.riderId}")) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${rec.name} (${rec.riderId}) • ${rec.phone}", color = palette.textPrimary, fontWeight = FontWeight.Bold)
                // Status, submission label and auto-verification report are joined into one line
                // with bullet separators.
                Text("${rec.approvalStatus} • ${rec.submittedAtLabel} • ${rec.autoVerificationReport}", color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The click handler is an action object built from the decision callback and
                    // this rider.
                    Button(
                        onClick = RiderKycApproveAction(onKycDecision, rider),
                        modifier = Modifier.testTag("admin_registration_approve_${rec.riderId}"),
                        colors = ButtonDefaults.buttonColors(containerColor = palette.accentEmerald)
                    ) { Text("Approve") }
                    OutlinedButton(
                        onClick = RiderKycRejectAction(onKycDecision, rider),
                        modifier = Modifier.testTag("admin_registration_reject_${rec.riderId}")
                    ) { Text("Reject", color = palette.accentCrimson) }
                }
            }
        }
    }
}
