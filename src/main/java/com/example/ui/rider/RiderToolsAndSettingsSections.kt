/*
 * Builds the rider screen's tool and settings cards in Compose: the smart-tools card, the
 * suggestion box, the profile and settings section with its KYC list, and the bank/UPI form.
 * Shared values come from StateFlows on singleton managers, collected here, and taps write back
 * only through those managers' setters. The chips, switches and clear button therefore show the
 * stored preference, not a local copy. Local remembered state holds only text drafts, dialog flags
 * and one-shot results. Logout and account deletion call the manager first and then the caller's
 * onLogout callback. The file opts in to the experimental layout API because FlowRow needs it.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.example.ui.rider

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.cloud.RiderRegistrationApprovalManager
import com.example.data.cloud.RiderSmartToolsPrefs
import com.example.data.model.RiderProfile
import com.example.ui.components.MotivationAndPromoManager
import com.example.ui.components.RiderFeedbackManager
import com.example.ui.i18n.UserProfileLanguageSettingsCard
import com.example.ui.theme.PrimaryTeal

/** Admin broadcast, invite code, job filters (minimum payout, area keyword) and the voice alert. */
@Composable
internal fun RiderSmartToolsCard(state: RiderScreenState, rider: RiderProfile?) {
    // These collected values drive what is shown. A tap only calls a manager setter, and the new
    // value returns through these flows to update the switch, chips or clear button.
    val flags by QuickDeliveryOperationsManager.remoteFeatureFlags.collectAsState()
    val voiceAlert by RiderSmartToolsPrefs.voiceAlertEnabled.collectAsState()
    val minPayout by RiderSmartToolsPrefs.minPayoutFilterInr.collectAsState()
    val areaKeyword by RiderSmartToolsPrefs.preferredAreaKeyword.collectAsState()
    // Holds the timestamp of the broadcast the rider closed, not a boolean. It starts at 0 and is
    // lost when the card leaves composition, so a closed broadcast can appear again later.
    var dismissedBroadcastAt by remember { mutableLongStateOf(0L) }
    // Editable copy of the saved keyword, keyed on it. When the stored keyword changes through
    // Apply or Clear, the draft is rebuilt from the new value and unsaved typing is dropped.
    val keywordDraft = remember(areaKeyword) { mutableStateOf(areaKeyword) }
    RiderSectionCard(title = "Smart Tools", testTag = "rider_smart_tools_card") {
        // A broadcast shows only when all three hold: its text is non-blank, it targets ALL or
        // RIDER, and its timestamp differs from the dismissed one. For example, dismissing a
        // broadcast stamped 1000 hides it, but a new message stamped 2000 no longer matches and
        // appears.
        val broadcastForRiders = flags.adminBroadcastMessage.isNotBlank() &&
            flags.adminBroadcastTarget in listOf("ALL", "RIDER") &&
            flags.adminBroadcastEpochMs != dismissedBroadcastAt
        if (broadcastForRiders) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📢 ${flags.adminBroadcastMessage}", color = Color(0xFF92400E), style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                // Dismissal stores this broadcast's timestamp, so it hides only that one broadcast
                // and not later ones.
                IconButton(onClick = { dismissedBroadcastAt = flags.adminBroadcastEpochMs }) {
                    ComposableSingletonsRiderSmartToolsCardKt.`lambda$-1360237506`()
                }
            }
        }
        // The referral code is built from the profile's name and mobile, so this row is skipped
        // until a rider profile is present.
        if (rider != null) {
            val code = QuickDeliveryOperationsManager.buildPersonalReferralCode(rider.name, rider.mobile)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🎁 $code", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                OutlinedButton(
                    onClick = {
                        val share = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // The shared text and the status line both append the referral bonus
                            // from the remote flags. With a bonus of 50, the code is followed by "
                            // • +₹50".
                            putExtra(Intent.EXTRA_TEXT, "$code • +₹${flags.referralBonusInr}")
                        }
                        runCatching {
                            // The chooser gets FLAG_ACTIVITY_NEW_TASK so it can start from a
                            // context that is not an Activity. runCatching swallows any failure to
                            // start it, and the status line below is shown either way.
                            state.context.startActivity(Intent.createChooser(share, code).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        state.showStatus("🎁 $code • +₹${flags.referralBonusInr}")
                    },
                    content = ComposableSingletonsRiderSmartToolsCardKt.`lambda$1699492592`
                )
            }
        }
        // The whole row is the toggle target, with the switch role. The Switch gets a null
        // onCheckedChange, so it only displays the value and the row has one tap area and one
        // accessibility node.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .toggleable(value = voiceAlert, role = Role.Switch, onValueChange = { on -> RiderSmartToolsPrefs.setVoiceAlertEnabled(state.context, on) })
                .testTag("rider_voice_alert_switch")
        ) {
            Text("🔊 Voice Alert for New Orders", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Switch(checked = voiceAlert, onCheckedChange = null)
        }
        // Preset thresholds in rupees, where 0 means no minimum and is labelled Any. A chip is
        // selected only when the stored value equals it exactly, so a stored value outside this
        // list selects no chip.
        Text("Minimum Payout", style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(0, 50, 100, 150).forEach { inr ->
                FilterChip(
                    selected = minPayout == inr,
                    onClick = { RiderSmartToolsPrefs.setMinPayoutFilter(state.context, inr) },
                    label = { Text(if (inr == 0) "Any" else "₹$inr+") }
                )
            }
        }
        // Typing changes only the draft, and nothing is saved until Apply. The trailing button
        // empties both the draft and the stored keyword in one tap.
        OutlinedTextField(
            value = keywordDraft.value,
            onValueChange = { keywordDraft.value = it },
            label = ComposableSingletonsRiderSmartToolsCardKt.`lambda$438872541`,
            trailingIcon = {
                IconButton(onClick = {
                    keywordDraft.value = ""
                    RiderSmartToolsPrefs.setPreferredAreaKeyword(state.context, "")
                }, content = ComposableSingletonsRiderSmartToolsCardKt.`lambda$151390424`)
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Apply saves the trimmed draft: "  north " is stored as "north". Because the stored
            // value changed, the keyed remember then resets the draft to "north". If the trimmed
            // value equals what is already stored, the draft keeps its spaces.
            Button(onClick = { RiderSmartToolsPrefs.setPreferredAreaKeyword(state.context, keywordDraft.value.trim()) }) { Text("Apply Filter") }
            // The clear button appears only while a filter is active, meaning a minimum above 0 or
            // a non-blank keyword. It resets the minimum to 0 and the keyword to empty.
            if (minPayout > 0 || areaKeyword.isNotBlank()) {
                TextButton(
                    onClick = {
                        RiderSmartToolsPrefs.setMinPayoutFilter(state.context, 0)
                        RiderSmartToolsPrefs.setPreferredAreaKeyword(state.context, "")
                    },
                    content = ComposableSingletonsRiderSmartToolsCardKt.`lambda$-1047020533`
                )
            }
        }
    }
}

/**
 * Lets the rider pick a category and send free text through the shared feedback manager, tagged
 * with the RIDER role and the rider's display name.
 */
@Composable
internal fun RiderSuggestionBoxCard(state: RiderScreenState) {
    // The manager's category list must be non-empty, because first() throws on an empty list.
    val category = remember { mutableStateOf(RiderFeedbackManager.suggestionCategories.first()) }
    val message = remember { mutableStateOf("") }
    RiderSectionCard(title = "Suggestion Box", testTag = "rider_suggestion_box") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per category. Selection is local and is sent only with the suggestion.
            RiderFeedbackManager.suggestionCategories.forEach { c ->
                FilterChip(selected = category.value == c, onClick = { category.value = c }, label = { Text(c) })
            }
        }
        OutlinedTextField(value = message.value, onValueChange = { message.value = it }, label = { Text("Your Suggestion") }, modifier = Modifier.fillMaxWidth())
        // A blank message submits nothing. After a submit, the text is cleared but the chosen
        // category stays. The status line echoes the id, category and time from the entry the
        // manager returns.
        Button(onClick = {
            if (message.value.isBlank()) return@Button
            val entry = RiderFeedbackManager.submitSuggestion(state.context, "RIDER", state.riderDisplayName.value, category.value, message.value)
            message.value = ""
            state.showStatus("💡 ${entry.suggestionId} • ${entry.category} • ${entry.submittedAt}")
        }) { Text("Submit Suggestion") }
    }
}

/**
 * Profile and settings card with the theme switch, profile photo, bank details entry, KYC list,
 * language settings, logout and account deletion. The caller owns photo capture through
 * launchCamera and the bank form through showBankDetails.
 */
@Composable
internal fun RiderSettingsSection(
    state: RiderScreenState,
    rider: RiderProfile?,
    launchCamera: (String) -> Unit,
    showBankDetails: MutableState<Boolean>,
    onLogout: () -> Unit
) {
    val isDarkMode by RiderThemeManager.isDarkMode.collectAsState()
    val photoNote by RiderProfilePhotoManager.lastUpdatedNote.collectAsState()
    val confirmDelete = remember { mutableStateOf(false) }
    RiderSectionCard(title = "Profile & Settings", testTag = "rider_settings_section") {
        // toggleTheme gets no new value, so a tap flips whatever the theme manager holds. The
        // switch only mirrors isDarkMode.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .toggleable(value = isDarkMode, role = Role.Switch, onValueChange = { RiderThemeManager.toggleTheme(state.context) })
                .testTag("rider_dark_mode_switch")
        ) {
            Text("🌙 Dark Mode", modifier = Modifier.weight(1f))
            Switch(checked = isDarkMode, onCheckedChange = null)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the photo manager's last update note when there is one, otherwise a fixed
            // label.
            Text(photoNote ?: "Profile Photo", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            // Passes the tag "profile" to the caller's camera launcher.
            OutlinedButton(onClick = { launchCamera("profile") }) { Text("📷 Change Photo") }
        }
        OutlinedButton(onClick = { showBankDetails.value = true }, modifier = Modifier.fillMaxWidth()) { Text("🏦 Bank / UPI Details") }
        // KYC rows need the rider's id, so they are omitted until the profile is available.
        if (rider != null) RiderKycDocumentsList(rider)
        // The language card starts collapsed here, and the name passed is null while there is no
        // profile.
        UserProfileLanguageSettingsCard(userName = rider?.name, userRoleLabel = "Rider Profile", accentColor = PrimaryTeal, testTagPrefix = "rider_language_settings", initiallyExpanded = false)
        HorizontalDivider()
        // The manager's logout runs before onLogout, so the stored rider session is cleared before
        // the caller navigates away.
        OutlinedButton(
            onClick = {
                MotivationAndPromoManager.logoutRider(state.context)
                onLogout()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Logout") }
        Button(
            onClick = { confirmDelete.value = true },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626)),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Delete Account") }
    }
    // The confirmation dialog sits outside the section card and is driven by confirmDelete.
    // Confirming closes it, deletes the stored rider data, then calls the same onLogout as a
    // normal logout.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete Account?") },
            text = { Text("Your saved rider login and phone backup will be removed from this phone.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    MotivationAndPromoManager.deleteUserAccountData(state.context, "rider")
                    onLogout()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } }
        )
    }
}

/** The rider's KYC documents as the KYC manager holds them. */
@Composable
private fun RiderKycDocumentsList(rider: RiderProfile) {
    // Initialization runs once per rider id and again only when the id changes. The rows below
    // read records directly from the manager during composition.
    LaunchedEffect(rider.riderId) { RiderKycManager.ensureInitialized(rider) }
    Column {
        Text("KYC Documents", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        // One row per document type, in enum order. A missing record shows a dash for the number
        // and an empty scan note. Only a record whose isVerified is true gets the first color;
        // anything else, including a missing record, gets the second.
        KycDocumentType.entries.forEach { type ->
            val record = RiderKycManager.getRecord(rider.riderId, type)
            Text(
                "${type.title}: ${record?.documentNumber ?: "—"} • ${record?.scanNote.orEmpty()}",
                style = MaterialTheme.typography.labelSmall,
                color = if (record?.isVerified == true) Color(0xFF047857) else Color(0xFFB45309)
            )
        }
    }
}

/** Bank account and UPI for payouts, saved with the rider's registration. */
@Composable
internal fun RiderBankDetailsForm(phone: String?, email: String?, riderName: String, riderId: String) {
    // Prefills the form from the stored registration record and saves every field back through the
    // registration manager. The manager returns a Result that becomes the message below the
    // button.
    val context = LocalContext.current
    LaunchedEffect(Unit) { RiderRegistrationApprovalManager.ensureLoaded(context) }
    // The record is looked up again only when phone or email changes. The text fields below take
    // their first values from it and are not reset by a later lookup.
    val existing = remember(phone, email) { RiderRegistrationApprovalManager.getRecordForIdentity(context, phone, email) }
    val holder = remember { mutableStateOf(existing?.bankAccountHolderName ?: riderName) }
    val bank = remember { mutableStateOf(existing?.bankName.orEmpty()) }
    // Both account number fields start empty, and the stored number appears only masked in the
    // summary line. A save sends whatever was typed in the two fields.
    val account = remember { mutableStateOf("") }
    val confirmAccount = remember { mutableStateOf("") }
    val ifsc = remember { mutableStateOf(existing?.bankIfscCode.orEmpty()) }
    val upi = remember { mutableStateOf(existing?.bankUpiId.orEmpty()) }
    // Outcome of the last save, as message text paired with an error flag. It is null until the
    // first save.
    val result = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.testTag("rider_bank_details_form")) {
        Text("🏦 Bank / UPI Details", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        // The summary of the saved account is shown only when the record reports that it has bank
        // details.
        existing?.takeIf { it.hasBankAccountDetails }?.let {
            Text("${it.bankName} ${it.maskedBankAccountNumber} • ${it.bankIfscCode} • ${it.bankUpiId}", style = MaterialTheme.typography.labelSmall)
        }
        OutlinedTextField(value = holder.value, onValueChange = { holder.value = it }, label = { Text("Account Holder Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = bank.value, onValueChange = { bank.value = it }, label = { Text("Bank Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = account.value, onValueChange = { account.value = it }, label = { Text("Account Number") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = confirmAccount.value, onValueChange = { confirmAccount.value = it }, label = { Text("Confirm Account Number") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = ifsc.value, onValueChange = { ifsc.value = it }, label = { Text("IFSC Code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = upi.value, onValueChange = { upi.value = it }, label = { Text("UPI ID") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The manager receives the raw field values, including both account number entries, in
        // this order.
        Button(onClick = {
            RiderRegistrationApprovalManager.saveRiderBankAccountDetails(
                context, phone, email, riderName, riderId,
                holder.value, bank.value, account.value, confirmAccount.value, ifsc.value, upi.value
            ).onSuccess {
                // The success message is built from the returned record and trimmed. With no UPI
                // ID, the trailing space is removed.
                result.value = "✅ ${it.bankName} ${it.maskedBankAccountNumber} • ${it.bankIfscCode} ${it.bankUpiId}".trim() to false
            }.onFailure {
                // A failure without a message still sets an error result, shown as empty text.
                result.value = (it.message ?: "") to true
            }
        }) { Text("Save Bank Details") }
        result.value?.let { (msg, isError) ->
            Text(msg, color = if (isError) Color(0xFFB91C1C) else Color(0xFF166534), style = MaterialTheme.typography.bodySmall)
        }
    }
}
