/*
 * Builds the rider's money views: a wallet card with top-up, commission-debt actions and a
 * withdrawal form, an earnings summary with a bar chart, and a trip history dialog. The wallet
 * reads and changes balances through a WalletViewModel bound to the rider id, while withdrawals
 * and the payout mode go through QuickDeliveryOperationsManager. Earnings and history both start
 * from riderDeliveredOrders; buildEarningsBars buckets those orders by placement time and adds
 * tips from RiderFeedbackManager, and RiderEarningsBarChart scales the bars to the largest total.
 * Results and errors appear in the screen state's shared banner.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.example.ui.rider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.cloud.RiderRegistrationApprovalManager
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderProofRegistry
import com.example.data.model.OrderStatus
import com.example.data.model.RiderProfile
import com.example.data.model.WalletAccountRole
import com.example.data.model.WalletTransactionFilter
import com.example.security.QuickDeliveryPdfGenerator
import com.example.ui.components.RiderFeedbackManager
import com.example.ui.theme.PrimaryTeal
import com.example.ui.wallet.AmountLabel
import com.example.ui.wallet.WalletViewModel
import com.example.ui.wallet.ZeroDebtBadge
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
internal fun RiderWalletSection(state: RiderScreenState, rider: RiderProfile?) {
    // With no rider selected the section emits nothing at all, not even its card.
    val riderId = rider?.riderId ?: return
    // viewModel() keeps one instance per owner and class, so the factory's rider id applies only
    // at first creation; the LaunchedEffect below rebinds the account whenever the rider id
    // changes.
    val walletViewModel: WalletViewModel = viewModel(factory = WalletViewModel.provideFactory(state.repository, riderId, WalletAccountRole.RIDER))
    LaunchedEffect(riderId) { walletViewModel.bindAccount(riderId, WalletAccountRole.RIDER) }
    val wallet by walletViewModel.uiState.collectAsState()
    val topUpAmount = remember { mutableStateOf("") }
    RiderSectionCard(title = "Rider Wallet", testTag = "rider_wallet_section") {
        Text("Balance: ${wallet.formattedBalance}", fontWeight = FontWeight.ExtraBold, color = Color(0xFF047857))
        // The minimum balance is truncated by toInt, e.g. 99.9 shows as ₹99.
        Text(
            "Commission Debt: ${wallet.formattedCommissionDebt} / ${wallet.formattedMaxCommissionDebt} • Net: ${wallet.formattedNetAvailable} • Min: ₹${wallet.minRequiredBalanceInr.toInt()}",
            style = MaterialTheme.typography.bodySmall
        )
        wallet.statusMessage?.let {
            Text(it, color = if (wallet.isError) Color(0xFFB91C1C) else Color(0xFF166534), style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("rider_wallet_banner"))
        }
        // Debt actions appear only while there is commission debt; otherwise the zero-debt badge
        // takes their place.
        if (wallet.hasCommissionDebt) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { walletViewModel.settleCommissionDebt() }) { Text("Settle from Wallet") }
                OutlinedButton(onClick = { walletViewModel.repayCommissionOnline() }) { Text("Repay Online (UPI)") }
            }
        } else {
            ZeroDebtBadge()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = topUpAmount.value,
                onValueChange = { topUpAmount.value = it.filter { c -> c.isDigit() || c == '.' } },
                label = { AmountLabel() },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // The amount field keeps its text after a top-up.
            Button(onClick = { walletViewModel.topUpWallet(topUpAmount.value.toDoubleOrNull() ?: 0.0) }) { Text("Top Up") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per WalletTransactionFilter entry; the selected one is whichever filter the
            // view model reports.
            WalletTransactionFilter.entries.forEach { filter ->
                FilterChip(selected = wallet.selectedFilter == filter, onClick = { walletViewModel.setTransactionFilter(filter) }, label = { Text(filter.label) })
            }
        }
        // Shows the first five transactions in the order the view model supplies them.
        wallet.transactions.take(5).forEach { tx ->
            Text("${tx.formattedAmount()} • ${tx.title} • ${tx.timestamp}", style = MaterialTheme.typography.labelSmall)
        }
        HorizontalDivider()
        // The balance goes to the withdrawal card only for its error message text.
        RiderWithdrawalCard(state, rider, wallet.balanceInr)
    }
}

@Composable
private fun RiderWithdrawalCard(state: RiderScreenState, rider: RiderProfile?, balanceInr: Double) {
    // The payout mode is a plain string preference held by the manager; the chips below compare it
    // against "INSTANT_UPI" and "WEEKLY_AUTO".
    val payoutMode by QuickDeliveryOperationsManager.riderPayoutModePreference.collectAsState()
    val requests by QuickDeliveryOperationsManager.withdrawalRequests.collectAsState()
    val amount = remember { mutableStateOf("") }
    // The registration record is looked up by rider id and mobile on every recomposition.
    val bankRecord = rider?.let { RiderRegistrationApprovalManager.getRecordForRiderProfile(it.riderId, it.mobile) }
    // Prefilled once per rider id: the registered bank UPI id when not blank, else the verified
    // UPI id, else empty. Later changes to the record do not refill it, and the rider's edits stay
    // until the rider id changes.
    val destination = remember(rider?.riderId) {
        mutableStateOf(bankRecord?.bankUpiId?.ifBlank { null } ?: rider?.verifiedUpiId.orEmpty())
    }
    // Loads the manager's stored data once when this card enters composition.
    LaunchedEffect(Unit) { QuickDeliveryOperationsManager.ensureLoaded(state.context) }
    Text("Withdraw Earnings", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("INSTANT_UPI" to "Instant UPI Payout", "WEEKLY_AUTO" to "Weekly Auto Payout").forEach { (mode, label) ->
            FilterChip(
                selected = payoutMode == mode,
                onClick = { QuickDeliveryOperationsManager.setRiderPayoutModePreference(state.context, mode) },
                label = { Text(label) }
            )
        }
    }
    OutlinedTextField(value = amount.value, onValueChange = { amount.value = it.filter { c -> c.isDigit() || c == '.' } }, label = { Text("Withdrawal Amount (₹)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(value = destination.value, onValueChange = { destination.value = it }, label = { Text("UPI ID / Bank Account") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // Nothing happens with no rider. An unparseable amount is sent as 0.0; a null request means
    // the manager refused it, and the error text, which states a ₹50 minimum and a required
    // destination, also quotes the wallet balance.
    Button(onClick = {
        val r = rider ?: return@Button
        val amt = amount.value.toDoubleOrNull() ?: 0.0
        val request = QuickDeliveryOperationsManager.submitRiderWithdrawalRequest(
            state.context, r.riderId, r.name, r.mobile, amt, destination.value, payoutMode
        )
        if (request != null) {
            // Amounts format with Locale.US so the decimal separator is a dot, e.g. 120.5 shows as
            // ₹120.50.
            state.showStatus("💸 ${request.requestId} • ₹%.2f → ${request.payoutDestination} (${request.payoutMode}) • ${request.status}".format(Locale.US, request.amountInr))
        } else {
            state.showError("Withdrawal needs at least ₹50 and a UPI ID / bank account (balance ₹%.2f).".format(Locale.US, balanceInr))
        }
    }) { Text("Request Withdrawal") }
    // Only this rider's requests, the first three in the manager's order.
    requests.filter { it.riderId == rider?.riderId }.take(3).forEach { req ->
        Text("${req.requestId} • ₹%.2f • ${req.payoutMode} • ${req.status} • ${req.createdAtLabel}".format(Locale.US, req.amountInr), style = MaterialTheme.typography.labelSmall)
    }
}

/** Delivered orders of this rider, newest first. */
internal fun riderDeliveredOrders(orders: List<CustomerOrder>, rider: RiderProfile?): List<CustomerOrder> =
    orders.filter { it.orderStatus == OrderStatus.DELIVERED && rider != null && it.assignedRiderId == rider.riderId }
        .sortedByDescending { it.placedAt }

/** One bar per day of the last 7 days (DAILY) or per week of the last 4 weeks (WEEKLY). */
internal fun buildEarningsBars(
    delivered: List<CustomerOrder>,
    tipsByOrder: Map<String, Int>,
    mode: EarningsPeriodMode,
    nowMs: Long = System.currentTimeMillis()
): List<DailyEarningsBarItem> {
    // A fixed 86,400,000 ms per day; bars step back from today's midnight by whole multiples of
    // it.
    val dayMs = 24L * 60 * 60 * 1000
    // Truncates nowMs to midnight of the same day in the device's default time zone.
    val cal = Calendar.getInstance().apply {
        timeInMillis = nowMs
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val todayStart = cal.timeInMillis
    // DAILY gives seven one-day bars, WEEKLY four seven-day bars.
    val (count, spanMs) = when (mode) {
        EarningsPeriodMode.DAILY -> 7 to dayMs
        EarningsPeriodMode.WEEKLY -> 4 to 7 * dayMs
    }
    val dayFmt = SimpleDateFormat("EEE", Locale.US)
    val dateFmt = SimpleDateFormat("dd MMM", Locale.US)
    // back counts down, so the result runs oldest first and the last bar (back 0) holds today. A
    // WEEKLY bar starts six days before the point back × 7 days ahead of today's midnight: back 0
    // covers the six days before today plus today, and back 3 starts 27 days back. A DAILY bar
    // with back 2 covers the whole day two days ago.
    return (count - 1 downTo 0).map { back ->
        val start = todayStart - back * spanMs - (if (mode == EarningsPeriodMode.WEEKLY) 6 * dayMs else 0L)
        val end = start + spanMs
        // Orders are bucketed by placedAt, not by delivery time; the end bound is exclusive, so an
        // order placed exactly at the next start lands in the next bar.
        val inBar = delivered.filter { it.placedAt in start until end }
        // Weekly labels run W1 to W4 oldest first (count − back, so back 3 gives W1); the date
        // subtitle is the bar's first day. Base earnings parse each order's formatted
        // riderEarning, and orders with no tip entry add 0.
        DailyEarningsBarItem(
            dayShortLabel = if (mode == EarningsPeriodMode.DAILY) dayFmt.format(Date(start)) else "W${count - back}",
            dateSubtitle = dateFmt.format(Date(start)),
            deliveriesCount = inBar.size,
            baseEarningsInr = inBar.sumOf { riderAmountInr(it.riderEarning) },
            tipsInr = inBar.sumOf { tipsByOrder[it.orderId] ?: 0 },
            isToday = back == 0
        )
    }
}

@Composable
internal fun RiderEarningsSection(
    state: RiderScreenState,
    rider: RiderProfile?,
    orders: List<CustomerOrder>,
    showTripHistory: androidx.compose.runtime.MutableState<Boolean>
) {
    // Tips are keyed by order id and cover all orders; only this rider's delivered ones are used
    // below.
    val tipsByOrder by RiderFeedbackManager.tipsByOrder.collectAsState()
    // The period resets to DAILY whenever this item leaves composition, e.g. after it scrolls out
    // of the lazy list.
    val mode = remember { mutableStateOf(EarningsPeriodMode.DAILY) }
    // Delivered orders and bars are rebuilt on every recomposition from the current clock.
    val delivered = riderDeliveredOrders(orders, rider)
    val bars = buildEarningsBars(delivered, tipsByOrder, mode.value)
    RiderSectionCard(title = "Earnings", testTag = "rider_earnings_section") {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            EarningsPeriodMode.entries.forEach { m ->
                FilterChip(selected = mode.value == m, onClick = { mode.value = m }, label = { Text(m.name) })
            }
        }
        // The headline sums only the charted period: seven days or four weeks.
        val total = bars.sumOf { it.totalEarningsInr }
        Text(
            "₹%.2f • %d trips • Tips ₹%d".format(Locale.US, total, bars.sumOf { it.deliveriesCount }, bars.sumOf { it.tipsInr }),
            fontWeight = FontWeight.ExtraBold,
            color = Color(0xFF047857)
        )
        RiderEarningsBarChart(bars)
        // The tips of this rider's trips, highest first.
        val topTips = tipsByOrder.entries.filter { e -> delivered.any { it.orderId == e.key } && e.value > 0 }
            .sortedWith(MapEntryValueDescendingComparator())
            .take(3)
        // These come from all of the rider's delivered orders, not only the charted period.
        topTips.forEach { Text("🎁 #${it.key}: ₹${it.value}", style = MaterialTheme.typography.labelSmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only sets the flag; the host screen shows RiderTripHistoryDialog while it is true.
            OutlinedButton(onClick = { showTripHistory.value = true }) { Text("Trip History") }
            // Does nothing with no rider. The statement covers all delivered orders with their
            // tips; a successful Result shows the output's name, and a failure shows its message
            // in the error banner.
            OutlinedButton(onClick = {
                val r = rider ?: return@OutlinedButton
                QuickDeliveryPdfGenerator.generateAndShareRiderStatementPdf(state.context, r, delivered, tipsByOrder, 80)
                    .onSuccess { state.showStatus("📄 ${it.name}") }
                    .onFailure { state.showError(it.message) }
            }) { Text("Statement PDF") }
        }
    }
}

@Composable
private fun RiderEarningsBarChart(bars: List<DailyEarningsBarItem>) {
    // Uses 1.0 when the list is empty or every total is zero, so the divisions below never divide
    // by zero.
    val max = bars.maxOfOrNull { it.totalEarningsInr }?.takeIf { it > 0.0 } ?: 1.0
    Row(
        modifier = Modifier.fillMaxWidth().height(130.dp).testTag("rider_earnings_bar_chart"),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Bottom
    ) {
        bars.forEach { bar ->
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                Text("₹${bar.totalEarningsInr.toInt()}", style = MaterialTheme.typography.labelSmall)
                // Heights scale to 80 dp at the largest total, e.g. 250 against a 500 maximum
                // gives 40 dp; the 2 dp minimum constraint keeps a zero bar visible as a sliver,
                // since height() stays within incoming constraints.
                Box(
                    modifier = Modifier
                        .width(22.dp)
                        .heightIn(min = 2.dp)
                        .height((80 * (bar.totalEarningsInr / max)).dp)
                        .background(if (bar.isToday) PrimaryTeal else Color(0xFF94A3B8), RoundedCornerShape(4.dp))
                )
                // Today's bar is marked twice: a teal fill above and a bold label here.
                Text(bar.dayShortLabel, style = MaterialTheme.typography.labelSmall, fontWeight = if (bar.isToday) FontWeight.Bold else FontWeight.Normal)
                Text(bar.dateSubtitle, style = MaterialTheme.typography.labelSmall, color = Color(0xFF64748B))
            }
        }
    }
}

@Composable
internal fun RiderTripHistoryDialog(rider: RiderProfile?, orders: List<CustomerOrder>, onDismiss: () -> Unit) {
    // Uses the same newest-first delivered list as the earnings section.
    val delivered = riderDeliveredOrders(orders, rider)
    val pickupProofs by OrderProofRegistry.pickupProofsByOrder.collectAsState()
    val deliveryProofs by OrderProofRegistry.deliveryProofsByOrder.collectAsState()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Trip History (${delivered.size})") },
        text = {
            if (delivered.isEmpty()) {
                Text("No completed trips yet.")
            } else {
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp).testTag("rider_trip_history_list")) {
                    // Keys come from order ids, so delivered must not hold the same order twice;
                    // lazy list keys have to be unique.
                    val keyAt = PorterTripHistoryDialogItemKey({ (it as CustomerOrder).orderId }, delivered)
                    items(
                        count = delivered.size,
                        key = keyAt,
                        contentType = PorterTripHistoryDialogContentType(PorterTripHistoryDialogDefaultKey, delivered)
                    ) { index ->
                        val order = delivered[index]
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC)),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // A signature counts only when its SVG text is present and not blank;
                            // an order with no proof entry shows none.
                            PorterTripHistoryOrderContent(
                                order = order,
                                hasPickupSign = pickupProofs[order.orderId]?.senderSignatureSvg?.isNotBlank() == true,
                                hasDropSign = deliveryProofs[order.orderId]?.recipientSignatureSvg?.isNotBlank() == true
                            )
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
