/*
 * Draws four admin console pages (payments, commission, complaints, notifications) and builds the
 * report workbook; each page is a stack of cards. The pages read shared StateFlows from the
 * operations, feedback and Excel managers and the admin state's repository, riders, complaints and
 * banner. Button handlers call those managers or admin actions, often in a composition-scoped
 * coroutine, and report results through state.banner. Amounts are handled in two ways. Order
 * amounts are stored as text, parsed with amountInr and summed. The wallet and ledger are kept in
 * paise and formatted by their own types. The reports page builds its preview cards and the .xlsx
 * export from the same list of sheets, so the two always match.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.cloud.B2bDukaanStatus
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.cloud.WithdrawalStatus
import com.example.data.model.ComplaintResolutionStatus
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.example.ui.screens.admin.recordManualLedgerAdjustment
import com.example.ui.screens.admin.resolveComplaintAction
import com.example.ui.screens.admin.settleGatewayFundsToBank
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/** Amount text as orders store it ("₹1,250.50", a share as "₹20.60 (20%)") in rupees; text that does not parse counts as 0. */
private fun amountInr(raw: String): Double = raw.substringBefore('(').replace("₹", "").replace(",", "").trim().toDoubleOrNull() ?: 0.0

/**
 * Formats with two decimals and no thousands separator, e.g. 1250.5 becomes "₹1250.50". amountInr
 * removes commas anyway, so it parses both this form and the stored "₹1,250.50".
 */
private fun inr(value: Double): String = String.format(Locale.US, "₹%.2f", value)

/** A small text line of a console card. */
@Composable
private fun AdminLine(text: String, palette: AdminExecColors, bold: Boolean = false, modifier: Modifier = Modifier) {
    // bold picks the primary colour and bold weight, otherwise the secondary colour and normal
    // weight; every line uses labelSmall.
    Text(text, modifier = modifier, color = if (bold) palette.textPrimary else palette.textSecondary, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.labelSmall)
}

/**
 * PAYMENTS_SETTLEMENTS: the COD settlement ledger (UTR and history), gateway funds to bank,
 * manual ledger adjustment, the company wallet and ledger, rider withdrawals and B2B accounts.
 */
@Composable
internal fun AdminPaymentsPage(state: AdminConsoleState, orders: List<CustomerOrder>, palette: AdminExecColors) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The wallet and ledger come from the admin repository, while withdrawals, B2B accounts and
    // flags come from the operations manager's shared flows.
    val wallet by state.repository.companyWalletSummary.collectAsState()
    val ledger by state.repository.companyLedgerEntries.collectAsState()
    val withdrawals by QuickDeliveryOperationsManager.withdrawalRequests.collectAsState()
    val b2bAccounts by QuickDeliveryOperationsManager.b2bAccounts.collectAsState()
    val flags by QuickDeliveryOperationsManager.remoteFeatureFlags.collectAsState()

    // The COD settlement card gets the rider list as it is at this recomposition.
    AdminCodSettlementLedgerCard(orders, state.riders.value)

    AdminConsoleCard(palette, Modifier.testTag("admin_company_wallet_card")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AdminSectionTitle("Company Wallet", palette)
            // Wallet figures are kept in paise and turned into text by the wallet's own
            // formatPaise.
            AdminLine("Available: ${wallet.formatPaise(wallet.verifiedAvailableFundsPaise)} • Gateway pending: ${wallet.formatPaise(wallet.pendingGatewaySettlementPaise)} • In bank: ${wallet.formatPaise(wallet.settledInBankPaise)}", palette, bold = true)
            AdminLine("Commission earned: ${wallet.formatPaise(wallet.totalEarnedCommissionPaise)} • Rider receivable: ${wallet.formatPaise(wallet.outstandingRiderCommissionReceivablePaise)} • ${wallet.registeredBankAccount}", palette)
            // Runs in the page's scope and is passed the repository, admin token and banner, so
            // its outcome appears in the banner.
            Button(
                onClick = { scope.launch { settleGatewayFundsToBank(state.repository, state.adminToken, state.banner) } },
                modifier = Modifier.fillMaxWidth().testTag("admin_settle_gateway_to_bank_btn"),
                colors = ButtonDefaults.buttonColors(containerColor = palette.accentTeal)
            ) { Text("Settle Gateway Funds to Bank") }
            // The drafts are remembered inside the card's content, so they persist across
            // recompositions of this card.
            var amountDraft by remember { mutableStateOf("") }
            var reasonDraft by remember { mutableStateOf("") }
            // Credit is chosen by default, and the two chips select only one direction at a time.
            var isCredit by remember { mutableStateOf(true) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(selected = isCredit, onClick = { isCredit = true }, label = { Text("Credit") })
                FilterChip(selected = !isCredit, onClick = { isCredit = false }, label = { Text("Debit") })
            }
            OutlinedTextField(amountDraft, { amountDraft = it.filter { c -> c.isDigit() || c == '.' } }, Modifier.fillMaxWidth().testTag("admin_ledger_amount_input"), label = { Text("Amount ₹") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            OutlinedTextField(reasonDraft, { reasonDraft = it }, Modifier.fillMaxWidth().testTag("admin_ledger_reason_input"), label = { Text("Reason") }, singleLine = true)
            // The rupee draft is converted to whole paise when the button is pressed, e.g. 12.5
            // becomes 1250. The button stays disabled until both the amount and the reason are
            // non-blank.
            OutlinedButton(
                onClick = {
                    val paise = Math.round((amountDraft.toDoubleOrNull() ?: 0.0) * 100)
                    scope.launch { recordManualLedgerAdjustment(state.repository, paise, isCredit, reasonDraft, state.adminToken, state.banner) }
                },
                enabled = amountDraft.isNotBlank() && reasonDraft.isNotBlank(),
                modifier = Modifier.fillMaxWidth().testTag("admin_ledger_adjust_btn")
            ) { Text("Record Ledger Adjustment") }
            // Only the first ten entries are shown, in the order the repository's flow gives them.
            ledger.take(10).forEach { entry ->
                AdminLine("${entry.formattedSignedAmount()} • ${entry.title} • ${entry.subtitle} • ${entry.timestamp}", palette)
            }
        }
    }

    AdminConsoleCard(palette, Modifier.testTag("admin_withdrawals_card")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AdminSectionTitle("Rider Withdrawals", palette)
            if (withdrawals.isEmpty()) AdminLine("No withdrawal requests.", palette)
            // Each request is shown, but only PENDING ones get buttons. They disappear once the
            // manager's flow reports a new status.
            withdrawals.forEach { req ->
                AdminLine("${req.requestId} • ${req.riderName} • ${inr(req.amountInr)} → ${req.payoutDestination} (${req.payoutMode}) • ${req.status}", palette, bold = true)
                if (req.status == WithdrawalStatus.PENDING) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons call the same manager method, and only the target status
                        // differs.
                        Button(onClick = { QuickDeliveryOperationsManager.updateWithdrawalStatusByAdmin(context, req.requestId, WithdrawalStatus.PAID) }, modifier = Modifier.testTag("admin_withdrawal_paid_${req.requestId}")) { Text("Mark Paid") }
                        OutlinedButton(onClick = { QuickDeliveryOperationsManager.updateWithdrawalStatusByAdmin(context, req.requestId, WithdrawalStatus.REJECTED) }) { Text("Reject") }
                    }
                }
            }
        }
    }

    AdminConsoleCard(palette, Modifier.testTag("admin_b2b_accounts_card")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AdminSectionTitle("B2B Dukaan Accounts", palette)
            if (b2bAccounts.isEmpty()) AdminLine("No B2B account requests.", palette)
            b2bAccounts.forEach { acct ->
                AdminLine("${acct.shopName} (${acct.accountId}) • ${acct.ownerName} • GSTIN ${acct.gstin} • ${acct.status}", palette, bold = true)
                // The credit limit is shown as stored with a rupee sign, while used credit goes
                // through inr.
                AdminLine("Limit ₹${acct.approvedCreditLimitInr} • Used ${inr(acct.usedCreditInr)} • ${acct.lastSettledLabel}", palette)
                // An APPROVED account can only settle its monthly bill; any other status is
                // offered approval at the default limit from the remote flags.
                if (acct.status == B2bDukaanStatus.APPROVED) {
                    // Settling makes two calls: a local manager update that keeps the APPROVED
                    // status and the current limit with settleMonthlyBill set, then a coroutine
                    // call with the account.
                    OutlinedButton(
                        onClick = {
                            QuickDeliveryOperationsManager.approveOrManageB2bAccountByAdmin(context, acct.accountId, B2bDukaanStatus.APPROVED, acct.approvedCreditLimitInr, settleMonthlyBill = true)
                            scope.launch { approveB2bAccountWithCreditLimit(context, acct) }
                        },
                        modifier = Modifier.testTag("admin_b2b_settle_${acct.accountId}")
                    ) { Text("Settle Monthly Bill") }
                } else {
                    // The default limit is read once per tap, so the manager and the coroutine
                    // call receive the same value even if the flags change in between.
                    Button(
                        onClick = {
                            val limit = flags.b2bDefaultCreditLimitInr
                            QuickDeliveryOperationsManager.approveOrManageB2bAccountByAdmin(context, acct.accountId, B2bDukaanStatus.APPROVED, limit)
                            scope.launch { approveB2bAccountWithLimit(context, acct, limit) }
                        },
                        modifier = Modifier.testTag("admin_b2b_approve_${acct.accountId}")
                    ) { Text("Approve ₹${flags.b2bDefaultCreditLimitInr}") }
                }
            }
        }
    }
}

/** COMMISSION_EARNINGS: the platform commission and rider share of delivered orders, with totals. */
@Composable
internal fun AdminCommissionPage(state: AdminConsoleState, orders: List<CustomerOrder>, palette: AdminExecColors) {
    // The flags are used only for the percentages in the title.
    val flags by QuickDeliveryOperationsManager.remoteFeatureFlags.collectAsState()
    // Only delivered orders count; every other status is left out of all the totals and lists
    // below.
    val delivered = orders.filter { it.orderStatus == OrderStatus.DELIVERED }
    AdminConsoleCard(palette, Modifier.testTag("admin_commission_totals_card")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AdminSectionTitle("${flags.platformCommissionPercent}% Commission / ${flags.riderSharePercent}% Rider Earnings", palette)
            // Totals are sums of parsed amount text: "₹1,250.50" and "₹749.50" give 2000.0, shown
            // as "₹2000.00". Any unparsable amount adds 0.
            AdminLine("Delivered: ${delivered.size} • Gross: ${inr(delivered.sumOf { amountInr(it.totalAmount) })}", palette, bold = true)
            // Commission and rider share are summed separately from their own fields, so they can
            // differ from the gross if the stored parts do not add up to it.
            AdminLine("Commission: ${inr(delivered.sumOf { amountInr(it.platformCommission) })} • Rider share: ${inr(delivered.sumOf { amountInr(it.riderEarning) })}", palette, bold = true, modifier = Modifier.testTag("admin_commission_totals"))
        }
    }
    // Per-order lines show the stored amount text unchanged, without parsing.
    delivered.forEach { order ->
        AdminLine("#${order.orderId} • ${order.assignedRiderName ?: "-"} • ${order.totalAmount} = ${order.platformCommission} + ${order.riderEarning}", palette)
    }
    // Riders with no delivered orders are skipped. Orders whose rider id matches no rider in the
    // list still count in the totals but appear in no rider line.
    state.riders.value.forEach { rider ->
        val riderOrders = delivered.filter { it.assignedRiderId == rider.riderId }
        if (riderOrders.isNotEmpty()) {
            AdminLine("${rider.name} (${rider.riderId}): ${riderOrders.size} trips • ${inr(riderOrders.sumOf { amountInr(it.riderEarning) })}", palette, bold = true)
        }
    }
}

/**
 * COMPLAINTS_SOS: the live SOS banner, payment complaint resolution, the dispute refund desk,
 * support tickets, and the ratings and suggestions inbox.
 */
@Composable
internal fun AdminComplaintsPage(state: AdminConsoleState, orders: List<CustomerOrder>, palette: AdminExecColors) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tickets by QuickDeliveryOperationsManager.supportTickets.collectAsState()
    val feedback by RiderFeedbackManager.feedbackByOrder.collectAsState()
    val customerRatings by RiderFeedbackManager.customerRatingsByOrder.collectAsState()
    val suggestions by RiderFeedbackManager.suggestions.collectAsState()
    // Keyed on the context, so both managers are asked to load once per context and not on every
    // recomposition.
    remember(context) { RiderFeedbackManager.ensureLoaded(context); QuickDeliveryOperationsManager.ensureLoaded(context) }

    AdminSosSupportLiveBanner()

    AdminConsoleCard(palette, Modifier.testTag("admin_complaints_card")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AdminSectionTitle("Payment Complaints", palette)
            if (state.complaints.value.isEmpty()) AdminLine("No complaints.", palette)
            state.complaints.value.forEach { complaint ->
                AdminLine("${complaint.complaintId} • Order #${complaint.orderId} • ${complaint.reason} • ${complaint.status}", palette, bold = true)
                // A missing admin note is shown as an empty string.
                AdminLine("${complaint.customerDescription} ${complaint.adminActionNote.orEmpty()}", palette)
                // Only OPEN and UNDER_REVIEW complaints get actions. Each action is passed the
                // complaint list and the banner, together with the chosen status and a fixed note.
                if (complaint.status == ComplaintResolutionStatus.OPEN || complaint.status == ComplaintResolutionStatus.UNDER_REVIEW) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { scope.launch { resolveComplaintAction(state.repository, complaint, ComplaintResolutionStatus.RESOLVED, "Resolved by Admin", state.adminToken, state.complaints, state.banner) } },
                            modifier = Modifier.testTag("admin_resolve_complaint_${complaint.complaintId}")
                        ) { Text("Resolve") }
                        OutlinedButton(onClick = { scope.launch { resolveComplaintAction(state.repository, complaint, ComplaintResolutionStatus.REJECTED, "Rejected by Admin", state.adminToken, state.complaints, state.banner) } }) { Text("Reject") }
                    }
                }
            }
        }
    }

    AdminDisputeRefundDeskCard(orders)

    AdminConsoleCard(palette, Modifier.testTag("admin_support_tickets_card")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AdminSectionTitle("Support Tickets", palette)
            if (tickets.isEmpty()) AdminLine("No support tickets.", palette)
            tickets.forEach { ticket ->
                AdminLine("${ticket.ticketId} • ${ticket.senderRole} ${ticket.senderName} • ${ticket.category} • ${ticket.createdAtLabel}", palette, bold = true)
                // The admin reply is appended only to resolved tickets.
                AdminLine(ticket.message + if (ticket.isResolved) " → ${ticket.adminReply}" else "", palette)
                if (!ticket.isResolved) {
                    // Keyed on the ticket id, so each unresolved ticket keeps its own reply draft,
                    // and a different ticket in the same slot starts with an empty one.
                    var reply by remember(ticket.ticketId) { mutableStateOf("") }
                    OutlinedTextField(reply, { reply = it }, Modifier.fillMaxWidth().testTag("admin_ticket_reply_${ticket.ticketId}"), label = { Text("Reply") }, singleLine = true)
                    // The reply is sent exactly as typed, blank or not.
                    Button(onClick = { QuickDeliveryOperationsManager.resolveSupportTicketByAdmin(context, ticket.ticketId, reply) }, modifier = Modifier.testTag("admin_resolve_ticket_${ticket.ticketId}")) { Text("Resolve") }
                }
            }
        }
    }

    AdminConsoleCard(palette, Modifier.testTag("admin_ratings_inbox_card")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AdminSectionTitle("Ratings & Suggestions", palette)
            // Rider feedback and customer ratings are maps keyed by order, and their values are
            // shown in the maps' iteration order.
            feedback.values.forEach { AdminLine("★${it.starRating} ${it.customerName} → ${it.riderName} (#${it.orderId}) ${it.complimentTags.joinToString()} ${it.comment}", palette) }
            customerRatings.values.forEach { AdminLine("★${it.starRating} ${it.riderName} → ${it.customerName} (#${it.orderId}) ${it.behaviorTags.joinToString()} ${it.comment}", palette) }
            suggestions.forEach { AdminLine("💡 ${it.senderRole} ${it.senderName} • ${it.category}: ${it.message} (${it.submittedAt})", palette) }
        }
    }
}

/** The sheets of the report workbook: orders, riders, and the custom rows by their sheet name. */
internal fun buildAdminReportSheets(orders: List<CustomerOrder>, state: AdminConsoleState, customRows: List<AdminExcelCustomRow>): List<XlsxSheetSpec> {
    // One row per order with 11 columns matching the 11 headers; amounts keep their stored text
    // and enums use their names.
    val orderSheet = XlsxSheetSpec(
        "Orders",
        listOf("Order ID", "Customer", "Phone", "Rider", "Vehicle", "Status", "Amount", "Commission", "Rider Earning", "Payment", "Created"),
        orders.map { listOf(it.orderId, it.customerName, it.customerPhone, it.assignedRiderName.orEmpty(), it.vehicleType.title, it.orderStatus.name, it.totalAmount, it.platformCommission, it.riderEarning, it.paymentMethod.name, it.createdAt) }
    )
    // Wallet and debt go through inr, and online status is written as YES or NO.
    val riderSheet = XlsxSheetSpec(
        "Riders",
        listOf("Rider ID", "Name", "Mobile", "Vehicle", "KYC", "Online", "Wallet", "Debt", "Deliveries"),
        state.riders.value.map { listOf(it.riderId, it.name, it.mobile, it.vehicleType.title, it.verificationStatus.name, if (it.isOnline) "YES" else "NO", inr(it.walletBalanceInr), inr(it.commissionDebtInr), it.totalDeliveries.toString()) }
    )
    // Custom rows are grouped by sheet name, and the groups keep the order in which each name
    // first appears. For example, rows tagged Stock, Vendors, Stock give a Stock sheet with 2 rows
    // and then a Vendors sheet with 1.
    val customSheets = customRows.groupBy { it.sheetName }.map { (name, rows) ->
        XlsxSheetSpec(name, listOf("Row ID", "Col 1", "Col 2", "Col 3", "Col 4", "Col 5", "Updated"), rows.map { listOf(it.rowId, it.col1, it.col2, it.col3, it.col4, it.col5, it.updatedAt) })
    }
    // Orders and Riders always come first, followed by the custom sheets.
    return listOf(orderSheet, riderSheet) + customSheets
}

/**
 * REPORTS: the workbook's sheets as they will be written, the custom Excel row form, the .xlsx
 * export and sharing the file.
 */
@Composable
internal fun AdminReportsPage(state: AdminConsoleState, orders: List<CustomerOrder>, palette: AdminExecColors) {
    val context = LocalContext.current
    // The Excel row manager is asked to load once per context before its rows are collected.
    remember(context) { RiderLiveSelfieCallAndExcelManager.ensureLoaded(context) }
    val customRows by RiderLiveSelfieCallAndExcelManager.customExcelRows.collectAsState()
    // Rebuilt on each recomposition from the current orders, riders and custom rows; both the
    // export and the preview cards below use this same list.
    val sheets = buildAdminReportSheets(orders, state, customRows)
    // Holds the last successful export only. A failed export leaves the previous result and its
    // Share button in place.
    var lastExport by remember { mutableStateOf<XlsxExportResult?>(null) }

    AdminConsoleCard(palette, Modifier.testTag("admin_xlsx_export_card")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The workbook is written under the cache directory's exports folder using the
            // exporter's file name. Any exception is caught by runCatching and shown in the banner
            // instead of escaping the click.
            Button(
                onClick = {
                    runCatching { AdminXlsxExporter.writeWorkbook(File(File(context.cacheDir, "exports"), AdminXlsxExporter.reportFileName()), sheets) }
                        .onSuccess { lastExport = it; state.banner.value = "✓ Exported ${it.rowCount} rows in ${it.sheetCount} sheets to ${it.fileName}" }
                        .onFailure { state.banner.value = it.message ?: "Export failed" }
                },
                modifier = Modifier.fillMaxWidth().testTag("admin_export_xlsx_btn"),
                colors = ButtonDefaults.buttonColors(containerColor = palette.accentEmerald)
            ) { Text("Export .xlsx") }
            // Share appears only after an export, and it opens the file through the result's
            // absolute path.
            lastExport?.let { result ->
                AdminLine("${result.fileName} • ${result.rowCount} rows • ${result.sheetCount} sheets • ${result.sizeBytes} bytes • ${result.exportedAt}", palette, bold = true, modifier = Modifier.testTag("admin_xlsx_export_result"))
                OutlinedButton(
                    onClick = { runCatching { AdminXlsxExporter.shareWorkbook(context, File(result.absolutePath)) }.onFailure { state.banner.value = it.message ?: "Share failed" } },
                    modifier = Modifier.fillMaxWidth().testTag("admin_share_xlsx_btn")
                ) { Text("Share .xlsx") }
            }
        }
    }

    AdminConsoleCard(palette, Modifier.testTag("admin_custom_excel_row_card")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Index 0 holds the sheet name and indexes 1 to 5 hold the five columns, matching the
            // labels below.
            val drafts = remember { List(6) { mutableStateOf("") } }
            listOf("Sheet", "Col 1", "Col 2", "Col 3", "Col 4", "Col 5").forEachIndexed { i, label ->
                OutlinedTextField(drafts[i].value, { drafts[i].value = it }, Modifier.fillMaxWidth().testTag("admin_excel_row_input_$i"), label = { Text(label) }, singleLine = true)
            }
            // The sheet name is trimmed but the columns are not. After a row is added, only the
            // columns are cleared, so further rows go to the same sheet. A blank sheet name keeps
            // the button disabled.
            OutlinedButton(
                onClick = {
                    RiderLiveSelfieCallAndExcelManager.addCustomExcelRow(context, drafts[0].value.trim(), drafts[1].value, drafts[2].value, drafts[3].value, drafts[4].value, drafts[5].value)
                    drafts.drop(1).forEach { it.value = "" }
                },
                enabled = drafts[0].value.isNotBlank(),
                modifier = Modifier.fillMaxWidth().testTag("admin_add_excel_row_btn")
            ) { Text("Add Row") }
        }
    }

    // One preview card per sheet, whose title shows its row count, e.g. "Orders (12)".
    sheets.forEach { sheet ->
        AdminConsoleCard(palette, Modifier.testTag("admin_sheet_${sheet.sheetName}")) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                AdminSectionTitle("${sheet.sheetName} (${sheet.rows.size})", palette)
                AdminLine(sheet.headers.joinToString(" | "), palette, bold = true)
                sheet.rows.forEach { AdminLine(it.joinToString(" | "), palette) }
            }
        }
    }
}

/** NOTIFICATIONS: the FCM notification centre of both apps and the admin broadcast. */
@Composable
internal fun AdminNotificationsPage(state: AdminConsoleState, orders: List<CustomerOrder>, palette: AdminExecColors) {
    val context = LocalContext.current
    val flags by QuickDeliveryOperationsManager.remoteFeatureFlags.collectAsState()
    // The first order that is neither delivered nor cancelled, or null when there is none; both
    // notification cards receive it.
    val activeOrder = orders.firstOrNull { it.orderStatus != OrderStatus.DELIVERED && it.orderStatus != OrderStatus.CANCELLED }
    var message by remember { mutableStateOf("") }
    // The target starts as ALL, and the chips choose one of three targets.
    var target by remember { mutableStateOf("ALL") }

    AdminConsoleCard(palette, Modifier.testTag("admin_broadcast_card")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AdminSectionTitle("Broadcast", palette)
            // The live line reflects the remote flags, not the draft being typed.
            if (flags.adminBroadcastMessage.isNotBlank()) {
                AdminLine("Live (${flags.adminBroadcastTarget}): ${flags.adminBroadcastMessage}", palette, bold = true, modifier = Modifier.testTag("admin_broadcast_live"))
            }
            OutlinedTextField(message, { message = it }, Modifier.fillMaxWidth().testTag("admin_broadcast_input"), label = { Text("Message") })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("ALL", "CUSTOMER", "RIDER").forEach { t -> FilterChip(selected = target == t, onClick = { target = t }, label = { Text(t) }) }
            }
            // A blank message is still sent and shows "Broadcast cleared". The banner text is
            // chosen before the draft is reset, and the button label follows the same blank check.
            Button(
                onClick = {
                    QuickDeliveryOperationsManager.sendBroadcastFromAdmin(context, message, target, state.repository)
                    state.banner.value = if (message.isBlank()) "Broadcast cleared" else "Broadcast sent to $target"
                    message = ""
                },
                modifier = Modifier.fillMaxWidth().testTag("admin_broadcast_send_btn")
            ) { Text(if (message.isBlank()) "Clear Broadcast" else "Send Broadcast") }
        }
    }
    // Both role cards share the active order and differ only in role and accent colour.
    FcmRealtimeNotificationCenterCard(FcmTargetAppRole.CUSTOMER, activeOrder, palette.accentTeal)
    FcmRealtimeNotificationCenterCard(FcmTargetAppRole.RIDER, activeOrder, palette.accentIndigo)
}
