/*
 * Builds the Settings page of the admin console as a stack of cards. Each card reads live values
 * from the shared AdminConsoleState or from app-wide StateFlows, and writes changes back through
 * repository calls, manager objects or helper functions. Most edits are held in local remembered
 * text or draft state keyed on the value it came from, so a fresh value from the poller or from a
 * save replaces unsaved input. Switches that take effect at once skip any draft. Suspend work runs
 * on the composition's coroutine scope, and results come back by replacing the matching
 * MutableState, which recomposes the page; the banner state carries short outcome messages.
 */
package com.example.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.cloud.AdminRemoteFeatureFlags
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.SurgePreset
import com.example.security.OrderAlertSoundManager
import com.example.ui.screens.admin.AdminSecurityThreatEventContent
import com.example.ui.screens.admin.applyPricingUpdate
import com.example.ui.screens.admin.applySurgePresetAction
import com.example.ui.screens.admin.blockAttackerIp
import com.example.ui.screens.admin.runSimulatedAttackSiren
import com.example.ui.screens.admin.updateAdminAutomationConfig
import kotlinx.coroutines.launch

/** A labelled switch row. */
@Composable
private fun AdminSwitchRow(label: String, checked: Boolean, palette: AdminExecColors, tag: String, onChange: (Boolean) -> Unit) {
    // The label takes all spare width through weight(1f), so the switch sits at the end of the row
    // whatever the label length.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = palette.textPrimary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
        // The tag is the handle UI tests use to find this switch, so callers must pass a tag that
        // is unique on the page.
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}

/** A one-line number or text field. */
@Composable
private fun AdminField(label: String, value: String, tag: String, number: Boolean = true, modifier: Modifier = Modifier.fillMaxWidth(), onChange: (String) -> Unit) {
    // The number flag only picks the keyboard (Decimal or Text); it does not filter what is typed,
    // so callers must parse or filter the text themselves.
    OutlinedTextField(
        value, onChange, modifier.testTag(tag), label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text)
    )
}

/** The on/off remote flags the admin publishes, with their short labels. */
private val remoteFlagSwitches: List<Triple<String, (AdminRemoteFeatureFlags) -> Boolean, (AdminRemoteFeatureFlags, Boolean) -> AdminRemoteFeatureFlags>> = listOf(
    Triple("Scheduled delivery", { it.scheduledDeliveryEnabled }, { f, v -> f.copy(scheduledDeliveryEnabled = v) }),
    Triple("Multi-drop", { it.multiDropEnabled }, { f, v -> f.copy(multiDropEnabled = v) }),
    Triple("Surge pricing", { it.surgePricingEnabled }, { f, v -> f.copy(surgePricingEnabled = v) }),
    Triple("Parcel insurance", { it.parcelInsuranceEnabled }, { f, v -> f.copy(parcelInsuranceEnabled = v) }),
    Triple("Referral wallet", { it.referralWalletEnabled }, { f, v -> f.copy(referralWalletEnabled = v) }),
    Triple("Cash on delivery", { it.codEnabled }, { f, v -> f.copy(codEnabled = v) }),
    Triple("Maintenance banner", { it.maintenanceBannerEnabled }, { f, v -> f.copy(maintenanceBannerEnabled = v) }),
    Triple("Rider target mission", { it.riderTargetMissionEnabled }, { f, v -> f.copy(riderTargetMissionEnabled = v) }),
    Triple("Wait-time & cancel rule", { it.waitTimeAndCancelRuleEnabled }, { f, v -> f.copy(waitTimeAndCancelRuleEnabled = v) }),
    Triple("Live gateway mode", { it.liveGatewayModeEnabled }, { f, v -> f.copy(liveGatewayModeEnabled = v) }),
    Triple("B2B postpaid", { it.b2bPostpaidEnabled }, { f, v -> f.copy(b2bPostpaidEnabled = v) }),
    Triple("Route payout split", { it.razorpayRouteSplitEnabled }, { f, v -> f.copy(razorpayRouteSplitEnabled = v) }),
    Triple("Auto KYC API", { it.autoKycApiEnabled }, { f, v -> f.copy(autoKycApiEnabled = v) })
)

/**
 * SETTINGS: pricing update and version history, surge presets, peak-hour auto-surge, automation
 * rules, vehicle and weight policy, remote flags (with the admin PIN), promo coupons, dark mode,
 * and the security tools.
 */
@Composable
internal fun AdminSettingsPage(state: AdminConsoleState, palette: AdminExecColors) {
    // The context is handed to the theme, flag and coupon managers, which take it on each write.
    val context = LocalContext.current
    // Every suspend action on this page is launched in this scope, so it is cancelled when the
    // page leaves composition.
    val scope = rememberCoroutineScope()
    val repository = state.repository
    // Read from a MutableState, so a poll or a pricing save that swaps the config recomposes this
    // page with the new rates.
    val pricing = state.pricing.value
    val isDark by AdminExecutiveThemeManager.isDarkMode.collectAsState()
    val flags by QuickDeliveryOperationsManager.remoteFeatureFlags.collectAsState()
    // Kept as a State object rather than a delegated value, because the auto-assign switch passes
    // it on to updateAutomationConfig.
    val automationState = repository.automationConfig.collectAsState()
    val automation = automationState.value
    val policy by AutomatedFairRiderAssignmentEngine.vehicleAndWeightPolicy.collectAsState()
    val coupons by QuickDeliveryOperationsManager.promoCoupons.collectAsState()
    // Non-null only while an alert is active; it decides whether the block button is shown.
    val activeAttack by OrderAlertSoundManager.activeSecurityAttackAlert.collectAsState()

    // toggleDarkMode ignores the switch's new value and flips the mode itself; the switch then
    // follows the isDarkMode flow.
    AdminConsoleCard(palette) {
        Column(Modifier.padding(12.dp)) {
            AdminSwitchRow("Dark mode", isDark, palette, "admin_dark_mode_switch") { AdminExecutiveThemeManager.toggleDarkMode(context) }
        }
    }

    // Pricing: per-km rates of each vehicle, saved as a new pricing version.
    AdminConsoleCard(palette, Modifier.testTag("admin_pricing_card")) {
        // Title shows the current config version and the surge preset name.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AdminSectionTitle("Pricing v${pricing.configVersion} • ${pricing.surgePresetName}", palette)
            // One text state per vehicle, rebuilt whenever the pricing object changes. The order
            // here must match the labels below and the indices 0 to 4 read on save.
            val rates = remember(pricing) {
                listOf(pricing.bikeRatePerKm, pricing.scooterRatePerKm, pricing.autoRatePerKm, pricing.miniTruckRatePerKm, pricing.bigTruckRatePerKm)
                    .map { mutableStateOf(it.toString()) }
            }
            // Index i ties each label to rates[i] and to the test tag admin_rate_input_i.
            listOf("Bike ₹/km", "Scooter ₹/km", "Auto ₹/km", "Mini Truck ₹/km", "Big Truck ₹/km").forEachIndexed { i, label ->
                AdminField(label, rates[i].value, "admin_rate_input_$i") { rates[i].value = it }
            }
            // On save, each field is parsed as a Double, and a field that does not parse keeps its
            // current rate. For example, "12.5" becomes 12.5 while "abc" leaves the old bike rate
            // in place. The update helper receives state.pricing and the banner to report back.
            Button(
                onClick = {
                    val r = rates.map { it.value.toDoubleOrNull() }
                    val updated = pricing.copy(
                        bikeRatePerKm = r[0] ?: pricing.bikeRatePerKm,
                        scooterRatePerKm = r[1] ?: pricing.scooterRatePerKm,
                        autoRatePerKm = r[2] ?: pricing.autoRatePerKm,
                        miniTruckRatePerKm = r[3] ?: pricing.miniTruckRatePerKm,
                        bigTruckRatePerKm = r[4] ?: pricing.bigTruckRatePerKm
                    )
                    scope.launch { applyPricingUpdate(repository, updated, state.adminToken, state.pricing, state.banner) }
                },
                modifier = Modifier.fillMaxWidth().testTag("admin_save_pricing_btn"),
                colors = ButtonDefaults.buttonColors(containerColor = palette.accentTeal)
            ) { Text("Save Pricing") }
            // The chips scroll sideways so that every preset fits. A chip is selected when the
            // stored preset name equals that preset's label.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a chip applies that preset at once through the helper; there is no
                // separate save step.
                SurgePreset.entries.forEach { preset ->
                    FilterChip(
                        selected = pricing.surgePresetName == preset.label,
                        onClick = { scope.launch { applySurgePresetAction(repository, preset, state.adminToken, state.pricing, state.banner) } },
                        label = { Text(preset.label) },
                        modifier = Modifier.testTag("admin_surge_${preset.name}")
                    )
                }
            }
            // Fetched during composition on each recompose. Only the last eight history entries
            // are shown, in reverse order.
            repository.getPricingVersionHistory().reversed().take(8).forEach { v ->
                Text("v${v.version} • ${v.updatedBy} • ${v.updatedAt} • ${v.summary}", color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    // The peak-hour card gets only the repository and handles its own state.
    AdminPeakHourAutoSurgeCard(repository)

    // Automation rules and the full-time/part-time daily quotas.
    AdminConsoleCard(palette, Modifier.testTag("admin_automation_card")) {
        // Three of the switches and both quota fields edit a local draft that is saved only by the
        // button; auto-assign is written straight away.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AdminSectionTitle("Automation", palette)
            // The draft is rebuilt from the saved config whenever that config changes, for example
            // after the auto-assign switch saves, so unsaved draft edits are replaced at that
            // point.
            var draft by remember(automation) { mutableStateOf(automation) }
            // Draft-only edit; nothing is sent until Save Automation.
            AdminSwitchRow("Auto-match eligible riders", draft.autoMatchEligibleRiders, palette, "admin_auto_match_switch") { draft = draft.copy(autoMatchEligibleRiders = it) }
            // Shows the saved value, not the draft, and writes the new value immediately through
            // updateAutomationConfig with automationState.
            AdminSwitchRow("Auto-assign without rider consent", automation.autoAssignWithoutRiderConsent, palette, "admin_auto_assign_switch") { v ->
                scope.launch { updateAutomationConfig(repository, v, state.adminToken, automationState) }
            }
            // Draft-only edit, held until Save Automation.
            AdminSwitchRow("Auto-retry unassigned orders", draft.autoRetryUnassignedOrders, palette, "admin_auto_retry_switch") { draft = draft.copy(autoRetryUnassignedOrders = it) }
            // Draft-only edit, held until Save Automation.
            AdminSwitchRow("Notify customer on status change", draft.autoNotifyCustomerOnStatusChange, palette, "admin_auto_notify_switch") { draft = draft.copy(autoNotifyCustomerOnStatusChange = it) }
            // The fields keep what is typed (even empty); the draft takes it once it is a number.
            var fullTimeText by remember(automation) { mutableStateOf(automation.workModeRules.fullTimeMaxDailyOrders.toString()) }
            // Like the full-time text, it is reset from the saved config whenever that config
            // changes.
            var partTimeText by remember(automation) { mutableStateOf(automation.workModeRules.partTimeMaxDailyOrders.toString()) }
            // The two quota fields share the row equally through weight(1f).
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Text that does not parse as an Int is kept in the field but leaves the draft
                // quota unchanged. For example, "" keeps the previous quota and "12" sets it to
                // 12.
                AdminField("Full-time daily", fullTimeText, "admin_ft_quota_input", modifier = Modifier.weight(1f)) { v ->
                    fullTimeText = v
                    v.toIntOrNull()?.let { draft = draft.copy(workModeRules = draft.workModeRules.copy(fullTimeMaxDailyOrders = it)) }
                }
                // Same parsing rule as the full-time field, applied to partTimeMaxDailyOrders.
                AdminField("Part-time daily", partTimeText, "admin_pt_quota_input", modifier = Modifier.weight(1f)) { v ->
                    partTimeText = v
                    v.toIntOrNull()?.let { draft = draft.copy(workModeRules = draft.workModeRules.copy(partTimeMaxDailyOrders = it)) }
                }
            }
            // Sends the whole draft, including the quotas and the draft switches, with the admin
            // token; the helper reports the outcome on the banner.
            Button(onClick = { scope.launch { updateAdminAutomationConfig(repository, draft, state.adminToken, state.banner) } }, modifier = Modifier.fillMaxWidth().testTag("admin_save_automation_btn")) {
                Text("Save Automation")
            }
        }
    }

    // Vehicle availability and the parcel weight caps.
    AdminConsoleCard(palette, Modifier.testTag("admin_vehicle_policy_card")) {
        // The title shows who last changed the policy and when.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AdminSectionTitle("Vehicles & Weight • ${policy.updatedBy} ${policy.updatedAt}", palette)
            // Each vehicle switch calls the engine with only the changed setting as a named
            // argument and writes at once; the switch then follows the policy flow.
            AdminSwitchRow("Bike", policy.bikeEnabled, palette, "admin_bike_enabled_switch") { AutomatedFairRiderAssignmentEngine.updateLivePricingAndWeightPolicyFromAdmin(repository, bikeEnabled = it) }
            AdminSwitchRow("Scooter", policy.scooterEnabled, palette, "admin_scooter_enabled_switch") { AutomatedFairRiderAssignmentEngine.updateLivePricingAndWeightPolicyFromAdmin(repository, scooterEnabled = it) }
            AdminSwitchRow("Auto", policy.autoEnabled, palette, "admin_auto_enabled_switch") { AutomatedFairRiderAssignmentEngine.updateLivePricingAndWeightPolicyFromAdmin(repository, autoEnabled = it) }
            // Reset from the live policy whenever the policy changes.
            var maxKg by remember(policy) { mutableStateOf(policy.maxAllowedParcelWeightKg.toString()) }
            // The field takes the free width and the Save button sits beside it.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                AdminField("Max parcel kg", maxKg, "admin_max_weight_input", modifier = Modifier.weight(1f)) { maxKg = it }
                // Text that does not parse as a Double does nothing on Save; for example, "7.5" is
                // sent as 7.5 kg.
                OutlinedButton(
                    onClick = { maxKg.toDoubleOrNull()?.let { AutomatedFairRiderAssignmentEngine.updateLivePricingAndWeightPolicyFromAdmin(repository, maxAllowedParcelWeightKg = it) } },
                    modifier = Modifier.testTag("admin_save_max_weight_btn")
                ) { Text("Save") }
            }
        }
    }

    // Remote flags published to the customer and rider apps, the admin PIN among them.
    AdminConsoleCard(palette, Modifier.testTag("admin_remote_flags_card")) {
        // Each switch publishes at once; the commission and PIN are held locally until Publish
        // Flags.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            AdminSectionTitle("Remote Flags", palette)
            // The list index becomes the test tag admin_flag_switch_i, so reordering
            // remoteFlagSwitches changes which tag each flag has. A toggle publishes a copy of the
            // current flags with one field changed.
            remoteFlagSwitches.forEachIndexed { i, (label, get, set) ->
                AdminSwitchRow(label, get(flags), palette, "admin_flag_switch_$i") { QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(context, set(flags, it), repository) }
            }
            // Keyed on the published commission, so the field resets when a new value arrives.
            var commission by remember(flags.platformCommissionPercent) { mutableStateOf(flags.platformCommissionPercent.toString()) }
            // Keyed on the published PIN, so the field resets when a new PIN arrives.
            var pin by remember(flags.adminSecurityPin) { mutableStateOf(flags.adminSecurityPin) }
            // Only digits are kept and at most two of them, so "1a25" becomes "12"; this limits
            // the field to 0 to 99.
            AdminField("Platform commission %", commission, "admin_flag_commission_input") { commission = it.filter { c -> c.isDigit() }.take(2) }
            // Digits only, at most four. An empty PIN is published as empty text.
            AdminField("Admin PIN (4 digits, blank = off)", pin, "admin_flag_pin_input") { pin = it.filter { c -> c.isDigit() }.take(4) }
            // An empty or unparsable commission falls back to the published value. The PIN is sent
            // exactly as typed, even with fewer than four digits.
            Button(
                onClick = {
                    QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(
                        context,
                        flags.copy(platformCommissionPercent = commission.toIntOrNull() ?: flags.platformCommissionPercent, adminSecurityPin = pin),
                        repository
                    )
                    state.banner.value = "Remote flags published"
                },
                modifier = Modifier.fillMaxWidth().testTag("admin_save_flags_btn")
            ) { Text("Publish Flags") }
        }
    }

    // Promo coupons: create or update by code, and switch each on or off.
    AdminConsoleCard(palette, Modifier.testTag("admin_promo_coupons_card")) {
        // Lists every coupon with its own on/off switch, followed by a five-field form to create
        // or update a coupon by code.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AdminSectionTitle("Promo Coupons", palette)
            // Each row's switch toggles that coupon by its code through the manager; the list then
            // follows the promoCoupons flow.
            coupons.forEach { coupon ->
                AdminSwitchRow("${coupon.code} • ${coupon.discountPercent}% (max ₹${coupon.maxDiscountInr}) / ₹${coupon.flatDiscountInr} • ${coupon.description}", coupon.isActive, palette, "admin_coupon_switch_${coupon.code}") {
                    QuickDeliveryOperationsManager.togglePromoCouponStatus(context, coupon.code)
                }
            }
            // Remembered without a key, so the form keeps its text across recompositions and is
            // not cleared after a save.
            val couponDraft = remember { List(5) { mutableStateOf("") } }
            // Fields 0 to 4 are code, percent, max, flat and description, the same order read on
            // save.
            listOf("Code", "Percent off", "Max ₹", "Flat ₹", "Description").forEachIndexed { i, label ->
                AdminField(label, couponDraft[i].value, "admin_coupon_input_$i", number = i in 1..3) { couponDraft[i].value = it }
            }
            // Blank or non-numeric amounts fall back to 0 percent, a 50 rupee cap and 0 flat, and
            // the coupon is saved as active. A null result is reported with the three-character
            // code message.
            OutlinedButton(
                onClick = {
                    val saved = QuickDeliveryOperationsManager.upsertPromoCouponFromAdmin(
                        context, couponDraft[0].value,
                        couponDraft[1].value.toIntOrNull() ?: 0, couponDraft[2].value.toIntOrNull() ?: 50,
                        couponDraft[3].value.toIntOrNull() ?: 0, couponDraft[4].value, true
                    )
                    state.banner.value = saved?.let { "Coupon ${it.code} saved" } ?: "Coupon code needs at least 3 letters or digits"
                },
                modifier = Modifier.fillMaxWidth().testTag("admin_save_coupon_btn")
            ) { Text("Save Coupon") }
        }
    }

    // Security: shield summary, firewall, blacklist, threat events, and the attack simulation.
    AdminConsoleCard(palette, Modifier.testTag("admin_security_card")) {
        // The security card shows a summary, the firewall switches, the IP blacklist, the attack
        // simulation and the threat list.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Null until the poller loads the summary; until then the title shows an empty status
            // and no counts.
            val summary = state.securitySummary.value
            AdminSectionTitle("Security • ${summary?.antiAbuseEngineStatus.orEmpty()}", palette)
            summary?.let {
                Text("Threats blocked ${it.totalThreatsBlocked} • WAF ${it.wafAttacksBlocked} • DDoS ${it.ddosPacketsDropped} • VPN/bots ${it.vpnBotsBlocked} • Blacklisted ${it.activeBlacklistedEntities}", color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
            }
            // Shown only while an alert is active. Blocking is followed by reloading the
            // blacklist, and the current list is kept if that fetch fails.
            activeAttack?.let { threat ->
                Button(
                    onClick = { blockAttackerIp(threat, state.banner); scope.launch { state.blacklist.value = repository.fetchBlacklistedIps(state.adminToken).getOrDefault(state.blacklist.value) } },
                    modifier = Modifier.fillMaxWidth().testTag("admin_block_attacker_btn"),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.accentCrimson)
                ) { Text("🚨 Block ${threat.actorIpOrDevice} & Stop Siren") }
            }
            // Firewall switches are hidden until a firewall config has loaded.
            state.firewall.value?.let { fw ->
                val save: (Boolean, Boolean, Boolean) -> Unit = { waf, ddos, vpn ->
                    scope.launch { repository.updateFirewallConfig(waf, ddos, vpn, state.adminToken).onSuccess { state.firewall.value = it } }
                }
                // Only the WAF value changes; the other two are passed as currently stored.
                AdminSwitchRow("WAF (SQLi/XSS)", fw.wafSqlXssEnabled, palette, "admin_waf_switch") { save(it, fw.ddosRateLimitEnabled, fw.vpnBotBlockerEnabled) }
                // Only the DDoS value changes; the other two are passed as currently stored.
                AdminSwitchRow("DDoS rate limit", fw.ddosRateLimitEnabled, palette, "admin_ddos_switch") { save(fw.wafSqlXssEnabled, it, fw.vpnBotBlockerEnabled) }
                // Only the VPN/bot value changes; the other two are passed as currently stored.
                AdminSwitchRow("VPN / bot blocker", fw.vpnBotBlockerEnabled, palette, "admin_vpn_switch") { save(fw.wafSqlXssEnabled, fw.ddosRateLimitEnabled, it) }
            }
            // Remembered without a key, so it keeps its text across recompositions until a
            // successful block clears it.
            var ipDraft by remember { mutableStateOf("") }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Trimmed on every change, so leading and trailing spaces never reach the
                // repository.
                AdminField("IP address", ipDraft, "admin_blacklist_ip_input", number = false, modifier = Modifier.weight(1f)) { ipDraft = it.trim() }
                // Disabled while the field is blank. On success the returned list replaces the
                // blacklist and the field is cleared; on failure both stay as they are.
                OutlinedButton(
                    onClick = { scope.launch { repository.addBlacklistedIpAdmin(ipDraft, "Blocked from Admin Console", state.adminToken).onSuccess { state.blacklist.value = it; ipDraft = "" } } },
                    enabled = ipDraft.isNotBlank(),
                    modifier = Modifier.testTag("admin_blacklist_add_btn")
                ) { Text("Block") }
            }
            // Each entry gets its own Remove button, and the list returned on success replaces the
            // whole blacklist.
            state.blacklist.value.forEach { entry ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The text takes the free width so the Remove button stays at the row's end.
                    Text("${entry.ipAddress} • ${entry.reason} • ${entry.blockedAt}", color = palette.textSecondary, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                    // Removes by IP address; the tag includes the address, so each row's button is
                    // found separately.
                    OutlinedButton(
                        onClick = { scope.launch { repository.removeBlacklistedIpAdmin(entry.ipAddress, state.adminToken).onSuccess { state.blacklist.value = it } } },
                        modifier = Modifier.testTag("admin_blacklist_remove_${entry.ipAddress}")
                    ) { Text("Remove") }
                }
            }
            // The helper receives the summary, threats and blacklist states so it can refresh all
            // three.
            OutlinedButton(
                onClick = { scope.launch { runSimulatedAttackSiren(context, repository, state.adminToken, state.securitySummary, state.securityThreats, state.blacklist) } },
                modifier = Modifier.fillMaxWidth().testTag("admin_simulate_attack_btn")
            ) { Text("Simulate Attack", color = palette.accentCrimson, fontWeight = FontWeight.Bold) }
            // Each threat event gets a nested card. Its content reports an actor to unblock
            // through the callback.
            state.securityThreats.value.forEach { event ->
                AdminConsoleCard(palette) {
                    // The threat list is refetched after every unblock attempt, whether it
                    // succeeded or not.
                    AdminSecurityThreatEventContent(event) { actor ->
                        scope.launch {
                            // On success the returned summary replaces the stored one.
                            val unblocked = repository.unblockSecurityActor(actor, state.adminToken).onSuccess { state.securitySummary.value = it }
                            // The refetched threat list replaces the current one only when the
                            // fetch succeeds.
                            repository.fetchSecurityThreats(state.adminToken).onSuccess { state.securityThreats.value = it }
                            // The banner reflects the unblock result only, not the threat refetch.
                            state.banner.value = if (unblocked.isSuccess) "✓ $actor unblocked" else "Could not unblock $actor"
                        }
                    }
                }
            }
        }
    }
}
