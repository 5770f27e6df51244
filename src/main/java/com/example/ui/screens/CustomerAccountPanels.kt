/*
 * Draws the customer app's account surfaces: the slide-in menu drawer, dialogs for help, feedback,
 * privacy, logout and account deletion, and full-screen profile and wallet overlays. Boolean flags
 * in CustomerAppScreenState switch each of them on. Drawer entries set a flag and close the
 * drawer, and each dialog or overlay clears its own flag on dismiss or back. Data comes from
 * StateFlows on singleton managers and, for the wallet, from a WalletViewModel. Writes go back
 * through those same objects, and both sign-out paths end by setting isSignedIn to false after the
 * manager call.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.cloud.QuickDeliveryBrandLinks
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.model.WalletAccountRole
import com.example.data.model.WalletTransactionFilter
import com.example.ui.components.MotivationAndPromoManager
import com.example.ui.components.RiderFeedbackManager
import com.example.ui.components.TermsAndConditionsCatalog
import com.example.ui.i18n.DynamicUiStrings
import com.example.ui.i18n.InlineLanguageSelectorBar
import com.example.ui.i18n.UserProfileLanguageSettingsCard
import com.example.ui.theme.BrandOrange
import com.example.ui.theme.DarkTeal
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.LightBackground
import com.example.ui.theme.PrimaryTeal
import com.example.ui.wallet.AddMoneyLabel
import com.example.ui.wallet.AmountLabel
import com.example.ui.wallet.BackIcon
import com.example.ui.wallet.EmptyTransactionsCard
import com.example.ui.wallet.WalletViewModel
import com.example.ui.wallet.ZeroDebtBadge

/**
 * Secondary text color shared by subtitles, descriptions and hints in this file.
 */
private val Slate = Color(0xFF64748B)

/**
 * Heading that opens each group of entries in the drawer.
 */
@Composable
private fun DrawerSection(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp),
        color = BrandOrange,
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * One drawer row. It is never shown as selected, and its second line is left out when the subtitle
 * is null or blank.
 */
@Composable
private fun DrawerEntry(title: String, subtitle: String?, tag: String, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = {
            Column {
                Text(title, color = DeepNavy, fontWeight = FontWeight.Bold)
                if (!subtitle.isNullOrBlank()) Text(subtitle, color = Slate, style = MaterialTheme.typography.labelSmall)
            }
        },
        selected = false,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 8.dp).testTag(tag)
    )
}

/** The ☰ menu: language, then the drawer's sections in the catalogue's order. */
@Composable
internal fun CustomerMenuDrawer(s: CustomerAppScreenState, strings: DynamicUiStrings, env: CustomerBookingContext) {
    // One close action shared by the back press, a scrim tap, every entry and the Close button. It
    // clears the flag that shows this drawer.
    val close = { s.showCustomerTopOptionsDialog.value = false }
    BackHandler(onBack = close)
    Box(modifier = Modifier.fillMaxSize()) {
        // Full-screen dimmed scrim. A tap on it closes the drawer, with no ripple because
        // indication is null. It is drawn before the sheet, so the sheet sits on top and receives
        // its own taps.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = close)
        )
        // The sheet is 300dp wide at full height, and its column scrolls so every section stays
        // reachable on short screens.
        ModalDrawerSheet(modifier = Modifier.fillMaxHeight().width(300.dp).testTag("customer_drawer")) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    strings.menuChangeLanguage,
                    modifier = Modifier.padding(16.dp),
                    color = DeepNavy,
                    fontWeight = FontWeight.ExtraBold
                )
                // The language can be changed from inside the drawer without leaving it.
                InlineLanguageSelectorBar(accentColor = PrimaryTeal, modifier = Modifier.padding(horizontal = 12.dp))
                DrawerSection(strings.drawerHomeBooking)
                // Each entry sets its target state and closes the drawer in one click. Booking and
                // tracking change the current step, and the other entries raise a dialog or
                // overlay flag.
                DrawerEntry(strings.drawerBookParcel, strings.drawerBookParcelDesc, "drawer_book") {
                    s.currentStep.intValue = 1; close()
                }
                DrawerSection(strings.drawerTracking)
                DrawerEntry(strings.drawerLiveTrack, strings.drawerLiveTrackDesc, "drawer_track") {
                    s.currentStep.intValue = 3; close()
                }
                DrawerSection(strings.drawerHistory)
                // The subtitle starts with the number of the customer's orders. With 3 orders it
                // reads "3 " followed by the localized description.
                DrawerEntry(strings.drawerOrderHistory, "${env.customerOrders.size} ${strings.drawerOrderHistoryDesc}", "drawer_history") {
                    s.showOrderHistoryScreen.value = true; close()
                }
                DrawerSection(strings.drawerProfile)
                // The profile title falls back to the customer id when the name is blank. The
                // subtitle joins only the non-blank phone and email with a bullet. With neither,
                // it is empty and DrawerEntry drops it.
                DrawerEntry(
                    s.customerName.value.ifBlank { env.myCustomerId },
                    listOf(s.customerPhone.value, s.customerEmail.value).filter { it.isNotBlank() }.joinToString(" • "),
                    "drawer_profile"
                ) { s.showProfileScreen.value = true; close() }
                DrawerSection(strings.drawerSupport)
                DrawerEntry(strings.drawerHelpSupport, strings.drawerHelpSupportDesc, "drawer_help") {
                    s.showCustomerSupportTicketDialog.value = true; close()
                }
                DrawerEntry(strings.drawerFeedback, strings.drawerFeedbackDesc, "drawer_feedback") {
                    s.showSuggestionDialog.value = true; close()
                }
                DrawerSection(strings.drawerSettings)
                DrawerEntry(strings.drawerPrivacy, strings.drawerPrivacyDesc, "drawer_privacy") {
                    s.showPrivacyDialog.value = true; close()
                }
                DrawerEntry(strings.drawerLogout, null, "drawer_logout") {
                    s.showLogoutDialog.value = true; close()
                }
                DrawerEntry(strings.drawerDeleteAccount, strings.drawerDeleteAccountDesc, "drawer_delete_account") {
                    s.showDeleteAccountDialog.value = true; close()
                }
                TextButton(onClick = close, modifier = Modifier.padding(12.dp)) { Text(strings.dialog_close) }
            }
        }
    }
}

/** Privacy policy and the customer terms of the catalogue, with the published links. */
@Composable
internal fun CustomerPrivacyTermsDialog(strings: DynamicUiStrings, onDismiss: () -> Unit) {
    // Clauses are looked up for CUSTOMER_APP_TITLE each time the dialog composes.
    val clauses = TermsAndConditionsCatalog.clausesForApp(CUSTOMER_APP_TITLE)
    // The body is capped at 420dp and scrolls, so a long clause list cannot push the Close button
    // off screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(strings.drawerPrivacy) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()).testTag("privacy_terms_dialog"),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(strings.drawerPrivacyDesc, color = Slate, style = MaterialTheme.typography.bodySmall)
                // Each clause is drawn as a bold title followed by its body.
                clauses.forEach { clause ->
                    Text(clause.title, color = DeepNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                    Text(clause.body, color = Slate, style = MaterialTheme.typography.bodySmall)
                }
                // The policy links are shown as plain text; nothing here opens them.
                Text(QuickDeliveryBrandLinks.PRIVACY_POLICY_URL, color = PrimaryTeal, style = MaterialTheme.typography.labelSmall)
                Text(QuickDeliveryBrandLinks.TERMS_OF_SERVICE_URL, color = PrimaryTeal, style = MaterialTheme.typography.labelSmall)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(strings.dialog_close) } }
    )
}

/** Help desk ticket, suggestion box, privacy & terms, logout and delete account. */
@Composable
internal fun CustomerAccountDialogs(s: CustomerAppScreenState, strings: DynamicUiStrings, env: CustomerBookingContext) {
    // Each dialog below is composed only while its flag is set. State remembered inside a dialog
    // is therefore dropped when it closes, and the fields start fresh when it reopens.
    val context = env.context
    if (s.showCustomerSupportTicketDialog.value) {
        val tickets by QuickDeliveryOperationsManager.supportTickets.collectAsState()
        // Only this customer's tickets are listed, matched by the CUSTOMER role and by the
        // normalized phone from the booking context.
        val myTickets = tickets.filter { it.senderRole == "CUSTOMER" && it.senderPhone == env.normalizedCustomerPhone }
        val categories = listOf("Order Support", "Payment & Refund", "Rider Behaviour", "App Issue")
        var category by remember { mutableStateOf(categories.first()) }
        // The order id is prefilled from the order being tracked, or left empty when none is
        // tracked.
        var orderId by remember { mutableStateOf(env.trackedOrder?.orderId.orEmpty()) }
        var message by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { s.showCustomerSupportTicketDialog.value = false },
            // A fixed width keeps the dialog window from re-measuring itself as the typed text changes.
            properties = DialogProperties(usePlatformDefaultWidth = false),
            modifier = Modifier.fillMaxWidth(0.92f),
            title = { Text(strings.drawerHelpSupport) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(strings.drawerHelpSupportDesc, color = Slate, style = MaterialTheme.typography.bodySmall)
                    // The four categories are split two per row: take(2) fills the first row and
                    // drop(2) the second.
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        categories.take(2).forEach { c -> FilterChip(selected = category == c, onClick = { category = c }, label = { Text(c) }) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        categories.drop(2).forEach { c -> FilterChip(selected = category == c, onClick = { category = c }, label = { Text(c) }) }
                    }
                    OutlinedTextField(value = orderId, onValueChange = { orderId = it }, label = { Text("Order ID") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("support_order_id"))
                    OutlinedTextField(value = message, onValueChange = { message = it }, label = { Text("Message") }, modifier = Modifier.fillMaxWidth().testTag("support_message"))
                    // Each of the customer's tickets shows its id, Open or Resolved status and
                    // message, plus the admin reply on a new line when one exists.
                    myTickets.forEach { t ->
                        Text(
                            "${t.ticketId} • ${if (t.isResolved) "Resolved" else "Open"} • ${t.message}" +
                                if (t.adminReply.isNotBlank()) "\nAdmin: ${t.adminReply}" else "",
                            color = DarkTeal,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Opens a mail draft to support. The subject is the category plus the trimmed
                    // order id, trimmed again so an empty id leaves just "App Issue". If no app
                    // accepts the intent, runCatching swallows the failure.
                    TextButton(onClick = {
                        runCatching {
                            context.startActivity(
                                QuickDeliveryBrandLinks.buildSupportMailtoIntent("$category ${orderId.trim()}".trim(), message)
                            )
                        }
                    }) { Text(QuickDeliveryBrandLinks.SUPPORT_EMAIL, color = PrimaryTeal) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    val ticket = QuickDeliveryOperationsManager.submitSupportTicket(
                        context, "CUSTOMER", s.customerName.value, env.normalizedCustomerPhone, orderId.trim(), category, message
                    )
                    if (ticket == null) {
                        // A null ticket from the manager is reported as a missing message, and the
                        // dialog stays open with what was typed.
                        s.showBanner("⚠️ Please fill Message", isError = true)
                    } else {
                        // Only a created ticket closes the dialog.
                        s.showCustomerSupportTicketDialog.value = false
                        s.showBanner("🎫 Ticket ${ticket.ticketId} raised • Admin will reply here", isError = false)
                    }
                }, modifier = Modifier.testTag("support_submit_btn")) { Text("Submit Ticket") }
            },
            dismissButton = { TextButton(onClick = { s.showCustomerSupportTicketDialog.value = false }) { Text(strings.dialog_close) } }
        )
    }

    // Feedback goes through the same suggestion submit call the rider screen uses, tagged
    // CUSTOMER.
    if (s.showSuggestionDialog.value) {
        val categories = listOf("Suggestion", "Feedback", "Complaint")
        var category by remember { mutableStateOf(categories.first()) }
        var message by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { s.showSuggestionDialog.value = false },
            // A fixed width keeps the dialog window from re-measuring itself as the typed text changes.
            properties = DialogProperties(usePlatformDefaultWidth = false),
            modifier = Modifier.fillMaxWidth(0.92f),
            title = { Text(strings.drawerFeedback) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(strings.drawerFeedbackDesc, color = Slate, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        categories.forEach { c -> FilterChip(selected = category == c, onClick = { category = c }, label = { Text(c) }) }
                    }
                    // Unlike the ticket dialog, the blank check on this message runs here before
                    // any manager call.
                    OutlinedTextField(value = message, onValueChange = { message = it }, label = { Text("Message") }, modifier = Modifier.fillMaxWidth().testTag("suggestion_message"))
                }
            },
            confirmButton = {
                Button(onClick = {
                    if (message.isBlank()) {
                        s.showBanner("⚠️ Please fill Message", isError = true)
                    } else {
                        // The id of the returned entry is shown in the thank-you banner.
                        val entry = RiderFeedbackManager.submitSuggestion(context, "CUSTOMER", s.customerName.value, category, message)
                        s.showSuggestionDialog.value = false
                        s.showBanner("💡 ${entry.suggestionId} sent to Admin. Thank you!", isError = false)
                    }
                }, modifier = Modifier.testTag("suggestion_submit_btn")) { Text("Send") }
            },
            dismissButton = { TextButton(onClick = { s.showSuggestionDialog.value = false }) { Text(strings.dialog_close) } }
        )
    }

    // The privacy dialog is reused, with the flag reset passed as its dismiss action.
    if (s.showPrivacyDialog.value) {
        CustomerPrivacyTermsDialog(strings) { s.showPrivacyDialog.value = false }
    }

    // Logout clears the stored login through the manager and asks the next launch to open on the
    // sign-in tab. It then closes the dialog and clears the signed-in flag. The name, phone and
    // email in screen state are left unchanged.
    if (s.showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = { s.showLogoutDialog.value = false },
            title = { Text(strings.menu_logout_msg_title) },
            text = { Text(strings.menu_logout_msg_desc) },
            confirmButton = {
                Button(onClick = {
                    MotivationAndPromoManager.logoutCustomer(context)
                    MotivationAndPromoManager.forceSignInTabNextOpen = true
                    s.showLogoutDialog.value = false
                    s.isSignedIn.value = false
                }, modifier = Modifier.testTag("logout_confirm_btn")) { Text(strings.drawerLogout) }
            },
            dismissButton = { TextButton(onClick = { s.showLogoutDialog.value = false }) { Text(strings.dialog_cancel) } }
        )
    }

    // Deletion removes the stored customer data through the manager. Unlike logout, it also blanks
    // the name, phone and email held in screen state before signing out.
    if (s.showDeleteAccountDialog.value) {
        AlertDialog(
            onDismissRequest = { s.showDeleteAccountDialog.value = false },
            title = { Text(strings.drawerDeleteAccount) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(strings.drawerDeleteAccountDesc)
                    // The web deletion link is shown as text only.
                    Text(QuickDeliveryBrandLinks.DELETE_ACCOUNT_URL, color = PrimaryTeal, style = MaterialTheme.typography.labelSmall)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        MotivationAndPromoManager.deleteUserAccountData(context, "customer")
                        s.showDeleteAccountDialog.value = false
                        s.customerName.value = ""
                        s.customerPhone.value = ""
                        s.customerEmail.value = ""
                        s.isSignedIn.value = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB91C1C)),
                    modifier = Modifier.testTag("delete_account_confirm_btn")
                ) { Text(strings.drawerDeleteAccount) }
            },
            dismissButton = { TextButton(onClick = { s.showDeleteAccountDialog.value = false }) { Text(strings.dialog_cancel) } }
        )
    }
}

/**
 * Top bar for the full-screen overlays, with a back button and a title. The back button runs the
 * same close action the overlay gives the system back handler.
 */
@Composable
private fun OverlayHeader(title: String, onBack: () -> Unit) {
    Surface(color = DeepNavy, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIcon() }
            Text(title, color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** Profile: account, saved places, wallet entry and language settings. */
@Composable
internal fun CustomerProfileOverlay(s: CustomerAppScreenState, strings: DynamicUiStrings, env: CustomerBookingContext) {
    // The system back press and the header's back arrow both clear showProfileScreen.
    val close = { s.showProfileScreen.value = false }
    BackHandler(onBack = close)
    val savedAddresses by QuickDeliveryOperationsManager.savedAddresses.collectAsState()
    // The empty pointerInput makes this full-screen box a pointer target, so taps on its blank
    // parts land on the overlay rather than on content beneath it.
    Box(modifier = Modifier.fillMaxSize().background(LightBackground).pointerInput(Unit) {}.testTag("customer_profile_screen")) {
        LazyColumn(contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The header is the first lazy item, so it scrolls away with the content.
            item { OverlayHeader(strings.drawerProfile, close) }
            item {
                StepCard(modifier = Modifier.padding(horizontal = 12.dp)) {
                    Text(s.customerName.value, color = DeepNavy, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
                    Text(env.myCustomerId, color = Slate, style = MaterialTheme.typography.labelSmall)
                    if (s.customerPhone.value.isNotBlank()) Text("📱 ${s.customerPhone.value}", color = DeepNavy)
                    if (s.customerEmail.value.isNotBlank()) Text("✉️ ${s.customerEmail.value}", color = DeepNavy)
                    // The referral code comes from the current name and phone, using the same
                    // manager builder the rider card calls. The wallet bonus comes from the
                    // booking context.
                    Text(
                        "Referral code: ${QuickDeliveryOperationsManager.buildPersonalReferralCode(s.customerName.value, s.customerPhone.value)} • Wallet bonus ₹${env.walletBonusInr}",
                        color = DarkTeal,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Sets only the wallet flag, so showProfileScreen stays true while the wallet
                    // is open.
                    Button(
                        onClick = { s.showWalletScreen.value = true },
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryTeal),
                        modifier = Modifier.fillMaxWidth().testTag("profile_open_wallet_btn")
                    ) { Text(WalletAccountRole.CUSTOMER.displayTitle) }
                }
            }
            // One card per saved address, keyed by its id so the remaining rows keep their
            // identity when one is removed.
            items(savedAddresses, key = { it.id }) { addr ->
                StepCard(modifier = Modifier.padding(horizontal = 12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(addr.label, color = DeepNavy, fontWeight = FontWeight.Bold)
                            Text(joinAddressParts(addr.houseFlat, addr.building, addr.areaStreet, addr.pinCode), color = Slate, style = MaterialTheme.typography.bodySmall)
                        }
                        // Deletion is done by id through the manager. The list changes only when
                        // the collected savedAddresses flow emits.
                        TextButton(onClick = { QuickDeliveryOperationsManager.deleteSavedAddress(env.context, addr.id) }) {
                            Text("✕", color = Color(0xFFB91C1C))
                        }
                    }
                }
            }
            item {
                Box(modifier = Modifier.padding(horizontal = 12.dp)) {
                    // The language card receives the current name and the localized profile label.
                    UserProfileLanguageSettingsCard(userName = s.customerName.value, userRoleLabel = strings.drawerProfile, accentColor = PrimaryTeal)
                }
            }
        }
    }
}

/** The customer wallet through WalletViewModel: balance, transaction filter and top-up. */
@Composable
internal fun CustomerWalletOverlay(s: CustomerAppScreenState, env: CustomerBookingContext) {
    // Close clears only showWalletScreen, so the back press here does not touch the profile flag.
    val close = { s.showWalletScreen.value = false }
    BackHandler(onBack = close)
    // The key returns the same ViewModel for "customer_wallet" within the current owner. The
    // factory, and the customer id captured in it, are used only when the instance is first
    // created.
    val walletViewModel: WalletViewModel = viewModel(
        key = "customer_wallet",
        factory = WalletViewModel.provideFactory(env.repository, env.myCustomerId, WalletAccountRole.CUSTOMER)
    )
    // Rebinds the account whenever the customer id changes. This covers a kept ViewModel that was
    // created for an earlier id.
    LaunchedEffect(env.myCustomerId) { walletViewModel.bindAccount(env.myCustomerId, WalletAccountRole.CUSTOMER) }
    val ui by walletViewModel.uiState.collectAsState()
    var amount by remember { mutableStateOf("") }
    Box(modifier = Modifier.fillMaxSize().background(LightBackground).pointerInput(Unit) {}.testTag("customer_wallet_screen")) {
        LazyColumn(contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The header title comes from the account role in the ViewModel's state.
            item { OverlayHeader(ui.accountRole.displayTitle, close) }
            item {
                StepCard(modifier = Modifier.padding(horizontal = 12.dp)) {
                    Text(ui.accountName, color = Slate, style = MaterialTheme.typography.labelMedium)
                    Text(ui.formattedBalance, color = DeepNavy, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.testTag("wallet_balance"))
                    // Credits and debits totals on one line, each already formatted by the
                    // ViewModel.
                    Text("${ui.formattedTotalCredits} • ${ui.formattedTotalDebits}", color = Slate, style = MaterialTheme.typography.bodySmall)
                    // With no commission debt a badge is shown; otherwise the formatted debt
                    // amount appears in its place.
                    if (!ui.hasCommissionDebt) {
                        Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFDCFCE7)) { ZeroDebtBadge() }
                    } else {
                        Text(ui.formattedCommissionDebt, color = Color(0xFFB91C1C), fontWeight = FontWeight.Bold)
                    }
                }
            }
            item {
                StepCard(modifier = Modifier.padding(horizontal = 12.dp)) {
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { amount = it.filter { c -> c.isDigit() || c == '.' } },
                        label = { AmountLabel() },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth().testTag("wallet_topup_amount")
                    )
                    Button(
                        onClick = { walletViewModel.topUpWallet(amount.toDoubleOrNull() ?: 0.0) },
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryTeal),
                        modifier = Modifier.fillMaxWidth().testTag("wallet_add_money_btn")
                    ) { AddMoneyLabel() }
                    // The status line stays until it is tapped, which clears it in the ViewModel.
                    // Its color follows isError.
                    ui.statusMessage?.let {
                        Text(
                            it,
                            color = if (ui.isError) Color(0xFFB91C1C) else Color(0xFF065F46),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.clickable { walletViewModel.clearStatusMessage() }.testTag("wallet_status_message")
                        )
                    }
                }
            }
            item {
                Row(modifier = Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One chip per filter value. The selected chip comes back through uiState
                    // after setTransactionFilter.
                    WalletTransactionFilter.entries.forEach { f ->
                        FilterChip(
                            selected = ui.selectedFilter == f,
                            onClick = { walletViewModel.setTransactionFilter(f) },
                            label = { Text(f.label, style = MaterialTheme.typography.labelSmall) },
                            modifier = Modifier.testTag("wallet_filter_${f.name}")
                        )
                    }
                }
            }
            // An empty transaction list shows a placeholder card instead of rows.
            if (ui.transactions.isEmpty()) {
                item { EmptyTransactionsCard() }
            } else {
                // Rows are keyed by transaction id, and the amount's color follows isCredit.
                items(ui.transactions, key = { it.transactionId }) { tx ->
                    Card(
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                    ) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(tx.title, color = DeepNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                                Text("${tx.subtitle} • ${tx.timestamp}", color = Slate, style = MaterialTheme.typography.labelSmall)
                            }
                            Text(
                                tx.formattedAmount(),
                                color = if (tx.isCredit) Color(0xFF059669) else Color(0xFFB91C1C),
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                }
            }
        }
    }
}
