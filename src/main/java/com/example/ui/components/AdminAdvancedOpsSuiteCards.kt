/*
 * Four admin dashboard cards for a quick-delivery operation: peak-hour surge settings, a rider
 * cash-on-delivery settlement ledger, a dispute refund desk and a rider document-expiry tracker.
 * Each card starts QuickDeliveryOperationsManager.ensureLoaded once when it enters composition and
 * draws from one of the manager's state flows. Each card keeps only UI state in remember, such as
 * text drafts, the last feedback message and the rider being edited. Every change beyond that
 * state is handed to a manager call from a small private handler, which then writes the card's
 * feedback. A standalone settlement row and its helpers work the same way but write to
 * MutableState values owned by their caller.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.repository.SharedOrderRepository
import com.example.data.cloud.QuickDeliveryOperationsManager
import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.example.data.cloud.AdminRemoteFeatureFlags
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Alignment
import com.example.data.cloud.RiderCodSettlementRecord
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.OrderStatus
import com.example.data.model.RiderProfile
import androidx.compose.foundation.layout.PaddingValues
import java.util.Locale
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.Surface
import androidx.compose.ui.text.input.KeyboardType
import com.example.data.cloud.DisputeStatus
import com.example.data.cloud.OrderDisputeRefundRecord
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import com.example.data.cloud.DocExpirySeverity
import com.example.data.cloud.RiderDocExpiryRecord
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.EventBusy

/**
 * Accent palette shared by the peak-hour, dispute and document-expiry cards and by the standalone
 * settlement row; the ledger card draws with its own colour literals instead.
 */
private val OpsTeal = Color(0xFF0A3D3F)
private val OpsEmerald = Color(0xFF059669)
private val OpsOrange = Color(0xFFEA580C)
private val OpsNavy = Color(0xFF0F172A)
private val OpsCrimson = Color(0xFFDC2626)
private val OpsSlate = Color(0xFF475569)

/**
 * Reads the remote feature flags, derives the live peak indicator and the set of selected windows
 * from them, and passes both with the feedback getter and setter to the card body. Each control in
 * the body saves a changed copy of the flags through the repository.
 */
@Composable
fun AdminPeakHourAutoSurgeCard(repository: SharedOrderRepository) {
    val context = LocalContext.current
    // Keyed on Unit, so loading starts once each time the card enters composition, not on every
    // recomposition; until then the card shows whatever the manager's flow already holds.
    LaunchedEffect(Unit) {
        QuickDeliveryOperationsManager.ensureLoaded(context)
    }

    // collectAsState() with no initial value reads the flow's current value, so every new flags
    // object emitted recomposes the card and re-keys the remembered values below.
    val flags by QuickDeliveryOperationsManager.remoteFeatureFlags.collectAsState()
    // Recomputed only when the flags object changes, not as the clock moves, so the indicator
    // keeps its last result until the flags are replaced or the card re-enters composition.
    val isCurrentlyPeakActive = remember(flags) {
        flags.isCurrentHourInPeakWindow()
    }

    // Message of the last handler that ran, null until a control is used; it lives only while the
    // card stays composed and is replaced, never cleared.
    var feedback by remember { mutableStateOf<String?>(null) }

    // Pairs of stored slot key and chip label: only the key goes into the saved CSV, and the label
    // is display text. The list is remembered without keys because it never changes.
    val availableSlots = remember {
        listOf(
            "09-11" to "09-11 AM Morning",
            "13-15" to "01-03 PM Lunch",
            "18-21" to "06-09 PM Evening",
            "21-23" to "09-11 PM Late"
        )
    }

    // Slots currently configured remotely, parsed from the comma-separated list
    val selectedSlots = remember(flags.peakTimeSlotsCsv) {
        // Example: "09-11, 18-21,," splits into four parts, is trimmed, loses its two empty parts
        // and becomes {"09-11", "18-21"}. toSet keeps first-seen order, which the next saved CSV
        // follows. Keys that are not in availableSlots stay in the set and are written back on
        // every toggle.
        flags.peakTimeSlotsCsv
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("admin_peak_hour_auto_surge_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        // The card's ColumnScope goes in as scope. Feedback goes in as a getter and a setter, so
        // the body reads and writes the remembered var without owning it.
        adminPeakHourAutoSurgeCardContent(
            context = context,
            flags = flags,
            repository = repository,
            isCurrentlyPeakActive = isCurrentlyPeakActive,
            feedbackState = { feedback },
            setFeedback = { feedback = it },
            availableSlots = availableSlots,
            selectedSlots = selectedSlots,
            scope = this
        )
    }
}

// Click handlers and labels of the peak-hour auto-surge card.
private fun onAutoSurgeScheduleToggled(
    context: Context,
    repository: SharedOrderRepository,
    flags: State<AdminRemoteFeatureFlags>,
    feedback: (String?) -> Unit,
    enabled: Boolean
) {
    // Copies the flags read through the State when the switch is tapped and changes one field, so
    // fields that another control changed since this composition are kept.
    QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(context, peakHourFlagsOf(flags).copy(peakAutoSurgeEnabled = enabled), repository)
    // The message reads the flags again, so the windows it lists are the stored CSV of that
    // moment.
    setPeakHourFeedback(feedback, if (enabled) "⏰ Peak-Hour Auto-Surge Scheduler ENABLED (${peakHourFlagsOf(flags).peakTimeSlotsCsv})" else "Peak-Hour Auto-Surge paused")
}

private fun onPeakWindowToggled(
    isSelected: Boolean,
    selectedSlots: Set<String>,
    slotKey: String,
    context: Context,
    repository: SharedOrderRepository,
    flags: State<AdminRemoteFeatureFlags>,
    feedback: (String?) -> Unit
) {
    // isSelected and selectedSlots are the values of the last composition, not re-read on click.
    // Example: with {"09-11", "18-21"} selected, tapping "13-15" gives {"09-11", "18-21", "13-15"}
    // and the CSV "09-11,18-21,13-15"; tapping "09-11" instead gives "18-21".
    val nextSet = if (isSelected) {
        selectedSlots - slotKey
    } else {
        selectedSlots + slotKey
    }
    // Removing the last window joins an empty set to an empty string, which is saved as is; the
    // feedback then shows "None" through ifBlank.
    val csv = nextSet.joinToString(",")
    QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(context, peakHourFlagsOf(flags).copy(peakTimeSlotsCsv = csv), repository)
    setPeakHourFeedback(feedback, "⏰ Peak windows updated: ${csv.ifBlank { "None" }}")
}

@Composable
private fun peakWindowLabel(slotLabel: String) {
    Text(text = slotLabel, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
}

private fun onPeakSurgeRateSelected(
    context: Context,
    mult: Double,
    repository: SharedOrderRepository,
    flags: State<AdminRemoteFeatureFlags>,
    feedback: (String?) -> Unit
) {
    // mult is always one of the three fixed chip values, and the message prints it with Kotlin's
    // Double formatting, e.g. "1.35x" or "2.0x".
    QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(context, peakHourFlagsOf(flags).copy(peakSurgeMultiplier = mult), repository)
    setPeakHourFeedback(feedback, "⚡ Peak Surge rate set to ${mult}x")
}

@Composable
private fun peakSurgeRateLabel(mult: Double) {
    Text(text = "Peak ${mult}x", fontWeight = FontWeight.Bold)
}

private fun onLoadingHelperToggled(
    context: Context,
    repository: SharedOrderRepository,
    flags: State<AdminRemoteFeatureFlags>,
    feedback: (String?) -> Unit,
    enabled: Boolean
) {
    // Only helperAddonEnabled changes; the other flag fields come from the State at the moment of
    // the tap.
    QuickDeliveryOperationsManager.updateRemoteFeatureFlagsFromAdmin(context, peakHourFlagsOf(flags).copy(helperAddonEnabled = enabled), repository)
    setPeakHourFeedback(feedback, if (enabled) "💪 Loading Helper Add-On LIVE in Customer App" else "Loading Helper Add-On hidden")
}

// The flags the peak-hour handlers save from, read when a handler runs.
private fun peakHourFlagsOf(flags: State<AdminRemoteFeatureFlags>): AdminRemoteFeatureFlags = flags.value

// Shows a handler's result as the peak-hour card's feedback.
private fun setPeakHourFeedback(feedback: (String?) -> Unit, message: String) {
    // Every peak-hour handler reports through this one setter, so the card shows only the newest
    // message.
    feedback(message)
}

/**
 * Body of the peak-hour auto-surge card: title with the live peak indicator and the scheduler
 * switch, the peak-window chips, the peak multiplier choices, the Loading-Helper switch and the
 * last feedback. Every control saves through its handler above.
 */
@Composable
private fun adminPeakHourAutoSurgeCardContent(
    context: Context,
    flags: AdminRemoteFeatureFlags,
    repository: SharedOrderRepository,
    isCurrentlyPeakActive: Boolean,
    feedbackState: () -> String?,
    setFeedback: (String?) -> Unit,
    availableSlots: List<Pair<String, String>>,
    selectedSlots: Set<String>,
    scope: ColumnScope
) {
    // A State, so a handler that runs later copies the flags of that moment.
    val flagsState = rememberUpdatedState(flags)
    // Top-to-bottom order: header and scheduler switch, window chips, multiplier chips, helper
    // switch, then the feedback line.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("⏰ Peak-Hour Auto-Surge Scheduler", color = OpsNavy, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
                // The header shows the stored multiplier whenever isCurrentlyPeakActive is true;
                // otherwise it shows the outside-window text in slate.
                Text(
                    if (isCurrentlyPeakActive) "🔥 Peak window active now • ${flags.peakSurgeMultiplier}x" else "Outside peak windows",
                    color = if (isCurrentlyPeakActive) OpsOrange else OpsSlate,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The switch's checked value comes from this composition's flags, while its handler
            // saves from flagsState, so a toggle builds on the flags current at the tap.
            Switch(
                checked = flags.peakAutoSurgeEnabled,
                onCheckedChange = { onAutoSurgeScheduleToggled(context, repository, flagsState, setFeedback, it) }
            )
        }
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips come only from the fixed slot list: a stored key outside it has no chip, but
            // it stays in the CSV through every toggle.
            availableSlots.forEach { (slotKey, slotLabel) ->
                val isSelected = slotKey in selectedSlots
                FilterChip(
                    selected = isSelected,
                    onClick = { onPeakWindowToggled(isSelected, selectedSlots, slotKey, context, repository, flagsState, setFeedback) },
                    label = { peakWindowLabel(slotLabel) }
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Selection uses exact Double equality, so a stored multiplier other than 1.35, 1.5 or
            // 2.0 leaves no chip selected; tapping one replaces it.
            listOf(1.35, 1.5, 2.0).forEach { mult ->
                FilterChip(
                    selected = flags.peakSurgeMultiplier == mult,
                    onClick = { onPeakSurgeRateSelected(context, mult, repository, flagsState, setFeedback) },
                    label = { peakSurgeRateLabel(mult) }
                )
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("💪 Loading Helper Add-On", color = OpsNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            Switch(
                checked = flags.helperAddonEnabled,
                onCheckedChange = { onLoadingHelperToggled(context, repository, flagsState, setFeedback, it) }
            )
        }
        // Read through feedbackState on each recomposition, so the line shows the latest message
        // set by any of the four handlers and is absent while it is null.
        feedbackState()?.let { msg ->
            Text(msg, color = OpsEmerald, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// Admin cash-on-delivery settlement ledger card.
@Composable
fun AdminCodSettlementLedgerCard(
    orders: List<CustomerOrder>,
    riders: List<RiderProfile>
) {
    // Totals delivered cash-on-delivery orders per rider against the manager's settlement records.
    // Each rider gets a card with its pending balance and, while cash is pending, a reference
    // field and a settle button. The first five settlement records follow as a history.
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        QuickDeliveryOperationsManager.ensureLoaded(context)
    }
    // Settlement records from the manager; each new list re-keys the per-rider totals, so a
    // recorded settlement lowers the pending figure once it appears here.
    val codSettlements by QuickDeliveryOperationsManager.codSettlements.collectAsState()
    // One reference draft for the whole card: every pending row's field shows and edits this same
    // text, and a successful settle clears it for all rows.
    var utrReferenceDraft by remember { mutableStateOf("") }
    // Last settle outcome or the prompt for a missing reference; it is overwritten by the next
    // button press and never cleared.
    var settlementFeedback by remember { mutableStateOf<String?>(null) }

    // Each entry: riderId, name, mobile, collectedInr, settledInr, pendingInr
    val riderCodTotals = remember(orders, riders, codSettlements) {
        // Only orders that are both cash-on-delivery and DELIVERED count as collected cash; other
        // payment methods and statuses add nothing.
        val deliveredCodOrders = orders.filter {
            it.paymentMethod == CustomerPaymentMethod.CASH_ON_DELIVERY &&
                it.orderStatus == OrderStatus.DELIVERED
        }
        // Ids of all profile riders, in profile order, followed by riders of delivered COD orders
        // that have no profile; distinct removes repeats, and orders without an assigned rider are
        // skipped.
        val riderIds = (riders.map { it.riderId } + deliveredCodOrders.mapNotNull { it.assignedRiderId }).distinct()
        riderIds.mapNotNull { riderId ->
            val rider = riders.find { it.riderId == riderId }
            val riderOrders = deliveredCodOrders.filter { it.assignedRiderId == riderId }
            // totalAmount is text: "₹1,250.50" loses the symbol and commas, becomes "1250.50" and
            // parses to 1250.5. A value that still fails to parse adds 0.0 instead of failing the
            // sum.
            val collectedInr = riderOrders.sumOf {
                it.totalAmount.replace("₹", "").replace(",", "").trim().toDoubleOrNull() ?: 0.0
            }
            // Sums every settlement record with this rider id, whatever its date, so repeated
            // partial settlements add up.
            val settledInr = codSettlements.filter { it.riderId == riderId }.sumOf { it.amountInr }
            // Example: collected 1250.5 and settled 1000.0 leave 250.5 pending; if settlements
            // exceed collections, pending is floored at 0.0 rather than going negative.
            val pendingInr = (collectedInr - settledInr).coerceAtLeast(0.0)
            // A rider is dropped only when nothing is collected, nothing is settled and no profile
            // exists, so every profile rider is listed, even at zero. The name falls back to the
            // first matching order's assigned rider name and then to a generic label; the mobile
            // falls back to an empty string.
            if (collectedInr <= 0.0 && settledInr <= 0.0 && rider == null) null
            else listOf(
                riderId,
                rider?.name ?: riderOrders.firstOrNull()?.assignedRiderName ?: "Rider Partner",
                rider?.mobile ?: "",
                collectedInr,
                settledInr,
                pendingInr
            )
        }
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("admin_cod_settlement_ledger_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("💵 Rider Cash Settlement Ledger", style = MaterialTheme.typography.titleSmall, color = Color(0xFF4184F3), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            Text("Settle rider cash-on-delivery balances offline or via UPI UTR confirmations.", style = MaterialTheme.typography.labelSmall, color = Color(0xFF616161))
            Spacer(modifier = Modifier.height(12.dp))

            // Empty only when there are no rider profiles and no delivered COD order produced a
            // kept row.
            if (riderCodTotals.isEmpty()) {
                Text("No cash-on-delivery collections recorded yet.", style = MaterialTheme.typography.bodySmall, color = Color(0xFF757575))
            } else {
                // Each entry is a List<Any> read by position: indices 0 to 2 are cast to String
                // and 3 to 5 to Double, so reordering or retyping the entry built above throws
                // ClassCastException here.
                riderCodTotals.forEach { riderTuple ->
                    val riderId = riderTuple[0] as String
                    val riderName = riderTuple[1] as String
                    val riderMobile = riderTuple[2] as String
                    val collectedInr = riderTuple[3] as Double
                    val settledInr = riderTuple[4] as Double
                    val pendingInr = riderTuple[5] as Double

                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8F9FA)),
                        border = BorderStroke(1.dp, Color(0xFFE9ECEF))
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(riderName, style = MaterialTheme.typography.bodyMedium, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, color = Color(0xFF202124))
                                    // A blank mobile shows the rider id instead, so the line is
                                    // never empty.
                                    Text("Mobile: ${riderMobile.ifBlank { riderId }}", style = MaterialTheme.typography.labelSmall, color = Color(0xFF757575))
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    // toInt truncates toward zero: 250.5 pending shows as ₹250,
                                    // while settling records the full 250.5.
                                    Text("Pending: ₹${pendingInr.toInt()}", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFD32F2F), fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold)
                                    Text("Collected: ₹${collectedInr.toInt()}", style = MaterialTheme.typography.labelSmall, color = Color(0xFF2E7D32))
                                }
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            // Only rows with cash still pending get the reference field and
                            // button; settled rows show the completed message.
                            if (pendingInr > 0.0) {
                                OutlinedTextField(
                                    value = utrReferenceDraft,
                                    onValueChange = { utrReferenceDraft = it },
                                    modifier = Modifier.fillMaxWidth().testTag("input_cod_settlement_reference_${riderMobile}"),
                                    placeholder = { Text("UPI UTR / Remittance Reference ID") },
                                    shape = RoundedCornerShape(10.dp),
                                    singleLine = true,
                                    textStyle = MaterialTheme.typography.labelSmall
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                Button(
                                    onClick = {
                                        if (utrReferenceDraft.isBlank()) {
                                            settlementFeedback = "Enter settlement reference first."
                                        } else {
                                            // The whole pending total is recorded, paise
                                            // included, so the row ends fully settled.
                                            QuickDeliveryOperationsManager.markCodSettledByAdmin(
                                                context = context,
                                                riderId = riderId,
                                                riderName = riderName,
                                                riderPhone = riderMobile,
                                                amountInr = pendingInr,
                                                referenceUtr = utrReferenceDraft.trim()
                                            )
                                            // The message shows the truncated amount, matching the
                                            // button label rather than the exact figure recorded.
                                            settlementFeedback = "✅ Cash balance of ₹${pendingInr.toInt()} settled and tracked!"
                                            // The shared draft is cleared only on this path, so
                                            // every row's field empties after any successful
                                            // settle.
                                            utrReferenceDraft = ""
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().testTag("btn_record_cod_settlement_${riderMobile}"),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF34A853))
                                ) {
                                    Icon(Icons.Default.AccountBalance, contentDescription = null, modifier = Modifier.size(16.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Mark Settled (₹${pendingInr.toInt()})", fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                                }
                            } else {
                                Text("✅ Cash account completely settled!", style = MaterialTheme.typography.labelSmall, color = Color(0xFF146C43), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // One feedback line under all rows; it does not say which row's button produced it
            // beyond the text itself.
            settlementFeedback?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = Color(0xFF146C43), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            }

            if (codSettlements.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text("Historical Settlement Log:", style = MaterialTheme.typography.labelSmall, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, color = Color(0xFF202124))
                // take(5) shows the first five records in the manager's list order, or all of them
                // when there are fewer.
                codSettlements.take(5).forEach { record ->
                    Text("• ${record.riderName}: ₹${record.amountInr.toInt()} settled on ${record.settledAtLabel} [Ref: ${record.referenceUtr}]", style = MaterialTheme.typography.labelSmall, color = Color(0xFF757575))
                }
            }
        }
    }
}

// Admin ops card helpers: the COD settlement ledger's rider row, its status label,
// the UTR draft change handler and the settle action handler.
// Members used here but declared elsewhere in this file:
// fun readUtrReferenceDraft(utrReferenceDraft: MutableState<String>): String
// fun writeUtrReferenceDraft(utrReferenceDraft: MutableState<String>, s: String)
// fun writeSettlementFeedback(settlementFeedback: MutableState<String>, s: String)
// @Composable fun adminCodSettlementLedgerCardButtonLabel(pendingInr: Double)

// Stores an edited UTR reference into the draft state.
fun onUtrReferenceDraftChange(
    utrReferenceDraft: MutableState<String>,
    value: String
) {
    // Goes through the private writer, so the draft has a single place where it is set.
    writeUtrReferenceDraft(utrReferenceDraft, value)
}

/**
 * Feedback text in the shared emerald style, with 8dp padding around it.
 */
@Composable
fun StatusLabel(msg: String) {
    Text(
        text = msg,
        color = OpsEmerald,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(8.dp)
    )
}

/**
 * Single settlement row: name with id, the three amounts on one line and a settle button. The
 * draft and feedback states belong to the caller and are written only through settleCodByAdmin.
 */
@Composable
fun RiderSettlementRow(
    riderId: String,
    riderName: String,
    riderPhone: String,
    collectedInr: Double,
    settledInr: Double,
    pendingInr: Double,
    context: Context,
    utrReferenceDraft: MutableState<String>,
    settlementFeedback: MutableState<String>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f).padding(end = 8.dp)
        ) {
            // Shows the id beside the name, so riders sharing a name can be told apart.
            Text(
                text = "$riderName ($riderId)",
                style = MaterialTheme.typography.labelLarge,
                color = OpsNavy,
                fontWeight = FontWeight.ExtraBold
            )
            // %.0f with Locale.US rounds half up with no grouping separator: 1250.5 shows as
            // "1251", while the ledger card's toInt would show 1250. The colour turns crimson only
            // while something is pending.
            Text(
                text = "Collected: ₹${String.format(Locale.US, "%.0f", collectedInr)} • Settled: ₹${
                    String.format(
                        Locale.US,
                        "%.0f",
                        settledInr
                    )
                } • Pending: ₹${String.format(Locale.US, "%.0f", pendingInr)}",
                style = MaterialTheme.typography.labelSmall,
                color = if (pendingInr > 0) OpsCrimson else OpsEmerald,
                fontWeight = FontWeight.Bold
            )
        }
        // Enabled only when pendingInr is above zero, so this row calls settleCodByAdmin only with
        // a positive pending amount.
        Button(
            onClick = {
                settleCodByAdmin(
                    pendingInr = pendingInr,
                    context = context,
                    riderId = riderId,
                    riderName = riderName,
                    riderPhone = riderPhone,
                    utrReferenceDraft = utrReferenceDraft,
                    settlementFeedback = settlementFeedback
                )
            },
            modifier = Modifier.height(48.dp).testTag("admin_mark_cod_settled_$riderId"),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = OpsEmerald),
            enabled = pendingInr > 0
        ) {
            // The label switches between the settle prompt and the all-clear mark using the same
            // pendingInr test as the enabled flag.
            adminCodSettlementLedgerCardButtonLabel(pendingInr = pendingInr)
        }
    }
}

/**
 * Records a settlement for the rider with the current draft as its reference. The caller's states
 * change only when the manager returns a record.
 */
fun settleCodByAdmin(
    pendingInr: Double,
    context: android.content.Context,
    riderId: String,
    riderName: String,
    riderPhone: String,
    utrReferenceDraft: MutableState<String>,
    settlementFeedback: MutableState<String>
) {
    val settleAmt = if (pendingInr > 0.0) pendingInr else 100.0
    // The draft goes to the manager exactly as typed, without trimming; the returned record's
    // referenceUtr is what the message later shows.
    val record = QuickDeliveryOperationsManager.markCodSettledByAdmin(
        context,
        riderId,
        riderName,
        riderPhone,
        settleAmt,
        readUtrReferenceDraft(utrReferenceDraft)
    )
    // A null return leaves both the draft and the feedback untouched, so the caller sees no
    // message for that attempt.
    if (record != null) {
        writeUtrReferenceDraft(utrReferenceDraft, "")
        writeSettlementFeedback(
            settlementFeedback,
            "✅ COD Settled: ₹${settleAmt.toInt()} for $riderName (Ref: ${record.referenceUtr})"
        )
    }
}

// Label of the settlement button: offers to settle while cash is still pending.
@Composable
private fun adminCodSettlementLedgerCardButtonLabel(pendingInr: Double) {
    Text(
        text = if (pendingInr > 0.0) "Mark Settled" else "All Clear \u2713",
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.labelSmall
    )
}

// Reader and writer of the shared UTR draft, and the writer of the ledger's feedback message.
private fun readUtrReferenceDraft(utrReferenceDraft: MutableState<String>): String = utrReferenceDraft.value

private fun writeUtrReferenceDraft(utrReferenceDraft: MutableState<String>, s: String) {
    // Writes straight to the caller's state, which recomposes whatever reads it.
    utrReferenceDraft.value = s
}

private fun writeSettlementFeedback(settlementFeedback: MutableState<String>, s: String) {
    settlementFeedback.value = s
}

/**
 * Loads the manager once, then hands the disputes State, the amount draft (starting at "50") and
 * the feedback state to the body, which reads each through the small readers below.
 */
@Composable
fun AdminDisputeRefundDeskCard(orders: List<CustomerOrder>) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { QuickDeliveryOperationsManager.ensureLoaded(context) }
    // Kept as a State instead of being unwrapped with by, so the body reads .value where it draws
    // and recomposes there.
    val disputes = QuickDeliveryOperationsManager.disputeRecords.collectAsState()
    // One amount draft for all disputes: whichever approve button is pressed credits this same
    // amount.
    val refundAmountDraft = remember { mutableStateOf("50") }
    val deskFeedback = remember { mutableStateOf<String?>(null) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("admin_dispute_refund_desk_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        // Called inside the Card content, which supplies the ColumnScope this extension needs.
        AdminDisputeRefundDeskCardContent(orders, disputes, refundAmountDraft, deskFeedback, context)
    }
}

/**
 * Icon badge of the admin cards: the icon in the accent colour on a rounded square of the accent
 * at 12% alpha. size is the badge's side in dp; the icon takes a little over half of it.
 */
@Composable
internal fun AdminIconBadge(icon: ImageVector, accent: Color, size: Int) {
    Box(
        modifier = Modifier.size(size.dp).background(accent.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Example: size 34 gives a 34dp box and an icon of 34 × 0.55 = 18.7dp.
        Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size((size * 0.55f).dp))
    }
}

/**
 * Refund desk body: a header with the open count, the shared amount field, the last message, up to
 * eight dispute entries bordered by status, and a count of delivered orders.
 */
@Composable
fun ColumnScope.AdminDisputeRefundDeskCardContent(
    orders: List<CustomerOrder>,
    disputes: State<List<OrderDisputeRefundRecord>>,
    refundAmountDraft: MutableState<String>,
    deskFeedback: MutableState<String?>,
    context: Context
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                AdminIconBadge(icon = Icons.Default.Gavel, accent = OpsCrimson, size = 34)
                Spacer(modifier = Modifier.width(10.dp))
                Column {
                    Text("Dispute & Instant Wallet Refund Desk", color = OpsNavy, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
                    // Counts open disputes across the whole list, including any beyond the eight
                    // entries drawn.
                    Text("${disputeRecords(disputes).count { it.status == DisputeStatus.OPEN }} Open Disputes • Credits Customer Wallet live on approval", color = OpsSlate, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        // Every keystroke goes through updateRefundAmountDraft, so the field never holds anything
        // but up to four digits.
        OutlinedTextField(
            value = refundAmountDraftValue(refundAmountDraft),
            onValueChange = { updateRefundAmountDraft(refundAmountDraft, it) },
            label = { Text("Refund wallet credit ₹ amount (default Full Parcel Paid)", style = MaterialTheme.typography.labelMedium) },
            modifier = Modifier.fillMaxWidth().testTag("admin_dispute_refund_amount_input"),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )

        // Shown in a green box whenever a message is set; it stays until an approve or reject
        // replaces it.
        deskFeedbackValue(deskFeedback)?.let { msg ->
            Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFFECFDF5), shape = RoundedCornerShape(8.dp)) {
                AdminRefundLabelText(msg)
            }
        }

        if (disputeRecords(disputes).isEmpty()) {
            Text("✅ No customer parcel disputes reported. Any damage/delay claim submitted in Customer App appears live here.", color = OpsSlate, style = MaterialTheme.typography.bodySmall)
        } else {
            // Only the first eight records are drawn, in the list's order; the rest are counted in
            // the header but not shown.
            disputeRecords(disputes).take(8).forEach { dispute ->
                val border = when (dispute.status) {
                    DisputeStatus.OPEN -> OpsCrimson
                    DisputeStatus.REFUNDED -> OpsEmerald
                    DisputeStatus.REJECTED -> Color(0xFFCBD5E1)
                }
                Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFFF8FAFC), shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, border)) {
                    AdminDisputeRefundDeskEntry(dispute, context, refundAmountDraft, deskFeedback)
                }
            }
        }

        // Counts every order whose status is DELIVERED; the line is hidden when the count is zero.
        val deliveredWithProof = orders.count { it.orderStatus == com.example.data.model.OrderStatus.DELIVERED }
        if (deliveredWithProof > 0) {
            Text("Completed trips audited with OTP/GPS proof: $deliveredWithProof", color = OpsTeal, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// Keeps only the digits of the refund amount input, at most four of them.
private fun updateRefundAmountDraft(refundAmountDraft: MutableState<String>, value: String) {
    // Example: pasting "1,250.75" keeps "125075" and then "1250". The draft is empty or zero to
    // four digits, so at most 9999.
    refundAmountDraft.value = value.filter { it.isDigit() }.take(4)
}

// Readers of the desk's disputes, amount draft and feedback message.
private fun disputeRecords(disputes: State<List<OrderDisputeRefundRecord>>): List<OrderDisputeRefundRecord> = disputes.value

private fun refundAmountDraftValue(refundAmountDraft: MutableState<String>): String = refundAmountDraft.value

private fun deskFeedbackValue(deskFeedback: MutableState<String?>): String? = deskFeedback.value

// Refund credited on approval: the draft in rupees, 50 when blank, at least 10 as the operations
// manager credits it.
private fun refundAmountFromDraft(refundAmountDraft: MutableState<String>): Double =
    (refundAmountDraft.value.toDoubleOrNull() ?: 50.0).coerceAtLeast(10.0)

// Approve: refunds the draft amount to the customer's wallet and reports the amount credited.
private fun submitRefundAction(
    context: Context,
    dispute: OrderDisputeRefundRecord,
    refundAmountDraft: MutableState<String>,
    deskFeedback: MutableState<String?>
) {
    // Examples: "" gives 50.0, "5" gives 10.0 and "0250" gives 250.0. The button label uses the
    // same function, so the amount shown is the amount sent.
    val amt = refundAmountFromDraft(refundAmountDraft)
    // The note embeds the truncated amount; the return value of this call is not read.
    QuickDeliveryOperationsManager.processDisputeRefundByAdmin(
        context = context,
        disputeId = dispute.disputeId,
        approveRefund = true,
        refundAmountInr = amt,
        adminNote = "Instant ₹${amt.toInt()} Wallet Refund approved by Admin"
    )
    // Set right after the call whatever the manager did with it; the name comes from the dispute
    // record.
    deskFeedback.value = "✅ Refunded ₹${amt.toInt()} to ${dispute.customerName}'s Wallet!"
}

// Label of the approve button: the amount the approval will credit.
@Composable
private fun approveButtonContent(refundAmountDraft: MutableState<String>) {
    // Recomputed on every composition, so the label follows the draft as it is typed; maxLines
    // keeps it on one line.
    Text("✓ Refund ₹${refundAmountFromDraft(refundAmountDraft).toInt()}", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, maxLines = 1)
}

// Reject: closes the dispute with no refund and reports it.
private fun rejectDisputeAction(
    context: Context,
    dispute: OrderDisputeRefundRecord,
    deskFeedback: MutableState<String?>
) {
    // Reject sends approveRefund false with an amount of 0.0, whatever the draft holds.
    QuickDeliveryOperationsManager.processDisputeRefundByAdmin(
        context = context,
        disputeId = dispute.disputeId,
        approveRefund = false,
        refundAmountInr = 0.0,
        adminNote = "Rejected after proof inspection"
    )
    // The message names the dispute id rather than the customer.
    deskFeedback.value = "Dispute ${dispute.disputeId} marked Rejected"
}

@Composable
internal fun AdminRefundLabelText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(8.dp),
        color = OpsEmerald,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

// One dispute entry of the refund desk: title with status badge, customer and issue lines,
// optional proof metadata, and approve/reject actions while the dispute is still open.
@Composable
fun AdminDisputeRefundDeskEntry(
    dispute: OrderDisputeRefundRecord,
    context: Context,
    refundAmountDraft: MutableState<String>,
    deskFeedback: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title joins the dispute id and order id; it shares the row with the status badge
            // on the right.
            Text("${dispute.disputeId} • Order #${dispute.orderId}", color = OpsNavy, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelLarge)
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = when (dispute.status) {
                    DisputeStatus.OPEN -> Color(0xFFFEF2F2)
                    DisputeStatus.REFUNDED -> Color(0xFFECFDF5)
                    DisputeStatus.REJECTED -> Color(0xFFF1F5F9)
                }
            ) {
                // The text colour is chosen by the status name: OPEN and REFUNDED match their
                // strings, and REJECTED falls to else and is drawn red on its slate background.
                Text(
                    dispute.status.name,
                    color = when (dispute.status.name) {
                        "OPEN" -> Color(0xFF92400E)
                        "REFUNDED" -> Color(0xFF059669)
                        else -> Color(0xFFDC2626)
                    },
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        Text("Customer: ${dispute.customerName} (${dispute.customerPhone}) • ${dispute.createdAtLabel}", color = OpsSlate, style = MaterialTheme.typography.labelSmall)
        Text("Issue: ${dispute.reason}", color = OpsNavy, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)

        // The proof line appears only when the summary has non-whitespace text.
        if (dispute.photoProofSummary.isNotBlank()) {
            Text("📷 Proof Metadata: ${dispute.photoProofSummary}", color = OpsTeal, style = MaterialTheme.typography.labelSmall)
        }

        // Only OPEN disputes get actions; refunded and rejected entries are read-only.
        if (dispute.status == DisputeStatus.OPEN) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Approve takes weight 1 and Reject 0.8, so Approve gets about 56% of the row's
                // width.
                Button(
                    onClick = { submitRefundAction(context, dispute, refundAmountDraft, deskFeedback) },
                    modifier = Modifier.weight(1f).height(48.dp).testTag("admin_approve_refund_${dispute.disputeId}"),
                    colors = ButtonDefaults.buttonColors(containerColor = OpsEmerald)
                ) {
                    approveButtonContent(refundAmountDraft)
                }
                OutlinedButton(
                    onClick = { rejectDisputeAction(context, dispute, deskFeedback) },
                    modifier = Modifier.weight(0.8f).height(48.dp),
                    border = BorderStroke(1.dp, OpsCrimson)
                ) {
                    Text("Reject", color = OpsCrimson, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Rider document expiry card: the last action's feedback, then one row per rider with the DL, RC
 * and insurance expiry dates (yyyy-MM-dd) of its stored record, the worst of their severities, the
 * Alert button, the date editor and the auto-hold switch. One rider is edited at a time; Edit seeds
 * the three drafts from that rider's stored dates.
 */
@Composable
fun AdminRiderDocExpiryCard(riders: List<RiderProfile>) {
    val context = LocalContext.current
    // Keyed on Unit, so loading runs once when the card enters composition.
    LaunchedEffect(Unit) { QuickDeliveryOperationsManager.ensureLoaded(context) }
    // Map keyed by rider id; a rider with no entry shows empty dates and the switch off.
    val docExpiries by QuickDeliveryOperationsManager.riderDocExpiries.collectAsState()
    val docFeedback = remember { mutableStateOf<String?>(null) }
    // Editor state shared by all rows: only the rider held here shows the fields, and the three
    // drafts belong to that rider while the editor is open.
    val selectedRiderForEdit = remember { mutableStateOf<RiderProfile?>(null) }
    val dlExpiryDraft = remember { mutableStateOf("") }
    val rcExpiryDraft = remember { mutableStateOf("") }
    val insExpiryDraft = remember { mutableStateOf("") }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("admin_rider_doc_expiry_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AdminIconBadge(icon = Icons.Default.EventBusy, accent = OpsTeal, size = 34)
                Spacer(modifier = Modifier.width(10.dp))
                Column {
                    Text("Rider Document Expiry Tracker", color = OpsNavy, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
                    Text("DL • RC • Insurance validity, expiry alerts and auto-hold", color = OpsSlate, style = MaterialTheme.typography.labelSmall)
                }
            }
            docFeedback.value?.let { msg ->
                Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFFECFDF5), shape = RoundedCornerShape(8.dp)) {
                    DocExpiryFeedbackText(msg)
                }
            }
            // One row per profile rider; stored records for ids that are not in riders are not
            // shown.
            riders.forEach { rider ->
                val rec = docExpiries[rider.riderId]
                // A missing record or field becomes an empty string, which is what both the
                // severity check and the auto-hold save receive.
                val dlStr = rec?.dlExpiry.orEmpty()
                val rcStr = rec?.rcExpiry.orEmpty()
                val insStr = rec?.insuranceExpiry.orEmpty()
                // Each of the three dates is graded separately by the manager; the row then shows
                // a single worst grade.
                val severities = listOf(dlStr, rcStr, insStr).map { QuickDeliveryOperationsManager.computeDocExpirySeverity(it) }
                // Worst first: an expired document, then one expiring soon, then a date not set.
                val worstSeverity = when {
                    // Example: severities [EXPIRED, VALID, NOT_SET] give EXPIRED, and [VALID,
                    // NOT_SET, VALID] give NOT_SET; the else branch is reached only when none of
                    // the three listed values is present.
                    DocExpirySeverity.EXPIRED in severities -> DocExpirySeverity.EXPIRED
                    DocExpirySeverity.EXPIRING_SOON in severities -> DocExpirySeverity.EXPIRING_SOON
                    DocExpirySeverity.NOT_SET in severities -> DocExpirySeverity.NOT_SET
                    else -> DocExpirySeverity.VALID
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFF8FAFC),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                ) {
                    // True for this row only when its rider id matches the selected rider, so at
                    // most one row is in edit mode.
                    RiderDocExpiryRow(
                        selectedRiderForEdit.value?.riderId == rider.riderId,
                        context,
                        rider,
                        rec,
                        worstSeverity,
                        dlStr,
                        rcStr,
                        insStr,
                        docFeedback,
                        selectedRiderForEdit,
                        dlExpiryDraft,
                        rcExpiryDraft,
                        insExpiryDraft
                    )
                }
            }
        }
    }
}

@Composable
private fun DocExpiryFeedbackText(msg: String) {
    Text(
        text = msg,
        modifier = Modifier.padding(8.dp),
        color = OpsEmerald,
        fontWeight = FontWeight.Bold,
        style = androidx.compose.material3.MaterialTheme.typography.labelSmall
    )
}

/**
 * One rider row: name, dates and the last alert label, a severity badge, the Alert and Edit/Cancel
 * buttons and the auto-hold switch, plus the date fields and Save while isEditing. Every change
 * goes through a private handler below.
 */
@Composable
private fun RiderDocExpiryRow(
    isEditing: Boolean,
    context: Context,
    rider: RiderProfile,
    rec: RiderDocExpiryRecord?,
    worstSeverity: DocExpirySeverity,
    dlStr: String,
    rcStr: String,
    insStr: String,
    docFeedback: MutableState<String?>,
    selectedRiderForEdit: MutableState<RiderProfile?>,
    dlExpiryDraft: MutableState<String>,
    rcExpiryDraft: MutableState<String>,
    insExpiryDraft: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Rider Title & Severity Indicator
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "${rider.name} (${rider.riderId})",
                    color = OpsNavy,
                    fontWeight = FontWeight.ExtraBold,
                    style = androidx.compose.material3.MaterialTheme.typography.labelLarge
                )
                Text(
                    text = "DL: $dlStr • RC: $rcStr • Ins: $insStr",
                    color = OpsSlate,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                )
                // Shown only when a record exists and its alert label has non-whitespace text.
                if (!rec?.alertSentAtLabel.isNullOrBlank()) {
                    Text(
                        text = "🔔 ${rec?.alertSentAtLabel}",
                        color = OpsOrange,
                        fontWeight = FontWeight.Bold,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                    )
                }
            }

            // NOT_SET and VALID share the emerald badge; only the badge text tells them apart.
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = when (worstSeverity) {
                    DocExpirySeverity.EXPIRED -> OpsCrimson
                    DocExpirySeverity.EXPIRING_SOON -> OpsOrange
                    else -> OpsEmerald
                }
            ) {
                DocExpirySeverityBadgeText(worstSeverity)
            }
        }

        // Action buttons row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Alert works whatever the severity, including for riders with no stored record.
            OutlinedButton(
                onClick = {
                    sendDocExpiryAlert(context, rider, docFeedback)
                },
                contentPadding = PaddingValues(
                    horizontal = 10.dp,
                    vertical = 4.dp
                ),
                modifier = Modifier.height(44.dp)
            ) {
                Text("Alert")
            }

            // Edit validity button
            OutlinedButton(
                onClick = {
                    toggleDocExpiryEditor(
                        isEditing,
                        dlStr,
                        rcStr,
                        insStr,
                        rider,
                        selectedRiderForEdit,
                        dlExpiryDraft,
                        rcExpiryDraft,
                        insExpiryDraft
                    )
                },
                contentPadding = PaddingValues(
                    horizontal = 10.dp,
                    vertical = 4.dp
                ),
                modifier = Modifier.height(44.dp)
            ) {
                // The label flips with isEditing, matching the branch toggleDocExpiryEditor takes
                // on the next click.
                DocExpiryEditButtonLabel(isEditing, this)
            }

            // Auto-Hold switch
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Hold",
                    color = OpsSlate,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                )
                Spacer(modifier = Modifier.width(4.dp))
                // A missing record leaves the switch off.
                val isAutoHoldChecked = rec?.autoHoldOnExpired == true
                // Toggling saves the stored dates shown in the row, not the open drafts, and
                // leaves the editor and its drafts as they are.
                Switch(
                    checked = isAutoHoldChecked,
                    onCheckedChange = { isChecked ->
                        setDocExpiryAutoHold(
                            context,
                            rider,
                            dlStr,
                            rcStr,
                            insStr,
                            docFeedback,
                            isChecked
                        )
                    }
                )
            }
        }

        // Expand expiry editing controls while editing
        if (isEditing) {
            // DL and insurance share one row at half width each; RC takes the full width below.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // DL expiry text field
                OutlinedTextField(
                    value = readDlExpiryDraft(dlExpiryDraft),
                    onValueChange = { updated ->
                        setDlExpiryDraft(dlExpiryDraft, updated)
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("DL expiry") },
                    singleLine = true
                )

                // Ins expiry text field
                OutlinedTextField(
                    value = readInsExpiryDraft(insExpiryDraft),
                    onValueChange = { updated ->
                        setInsExpiryDraft(insExpiryDraft, updated)
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Ins expiry") },
                    singleLine = true
                )
            }

            // RC expiry text field
            OutlinedTextField(
                value = readRcExpiryDraft(rcExpiryDraft),
                onValueChange = { updated ->
                    setRcExpiryDraft(rcExpiryDraft, updated)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("RC expiry") },
                singleLine = true
            )

            // Save validity dates trigger button
            Button(
                onClick = {
                    saveDocExpiryDrafts(
                        context,
                        rider,
                        rec,
                        dlExpiryDraft,
                        rcExpiryDraft,
                        insExpiryDraft,
                        selectedRiderForEdit,
                        docFeedback
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OpsTeal)
            ) {
                // Save stores the drafts and closes the editor in one step; Cancel is the way out
                // without saving.
                Text("Save")
            }
        }
    }
}

// Readers of the DL, RC and insurance expiry drafts.
private fun readDlExpiryDraft(dlExpiryDraft: MutableState<String>): String = dlExpiryDraft.value

private fun readRcExpiryDraft(rcExpiryDraft: MutableState<String>): String = rcExpiryDraft.value

private fun readInsExpiryDraft(insExpiryDraft: MutableState<String>): String = insExpiryDraft.value

// Text of the severity badge, e.g. "EXPIRING SOON".
@Composable
private fun DocExpirySeverityBadgeText(worstSeverity: DocExpirySeverity) {
    // Example: EXPIRING_SOON becomes "EXPIRING SOON" and NOT_SET becomes "NOT SET".
    Text(
        text = worstSeverity.name.replace('_', ' '),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

// Alert: sends the rider a document-expiry alert and reports it.
private fun sendDocExpiryAlert(
    context: Context,
    rider: RiderProfile,
    docFeedback: MutableState<String?>
) {
    // The message is set right after the call, without reading any result.
    QuickDeliveryOperationsManager.sendDocExpiryAlertByAdmin(context, rider.riderId, rider.name)
    docFeedback.value = "🔔 Document expiry alert sent to ${rider.name}"
}

// Edit/Cancel: closes the editor, or opens it for this rider with the drafts set to the stored dates.
private fun toggleDocExpiryEditor(
    isEditing: Boolean,
    dlStr: String,
    rcStr: String,
    insStr: String,
    rider: RiderProfile,
    selectedRiderForEdit: MutableState<RiderProfile?>,
    dlExpiryDraft: MutableState<String>,
    rcExpiryDraft: MutableState<String>,
    insExpiryDraft: MutableState<String>
) {
    // isEditing comes from the composition that drew the button. Cancel clears only the selection
    // and leaves the drafts as typed. Opening another rider overwrites the drafts with that
    // rider's stored dates, so any unsaved edits are dropped.
    if (isEditing) {
        selectedRiderForEdit.value = null
    } else {
        dlExpiryDraft.value = dlStr
        rcExpiryDraft.value = rcStr
        insExpiryDraft.value = insStr
        // The selection is set after the drafts, so the fields open already filled with this
        // rider's dates.
        selectedRiderForEdit.value = rider
    }
}

// Label of the Edit/Cancel button.
@Composable
private fun DocExpiryEditButtonLabel(isEditing: Boolean, rowScope: RowScope) {
    Text(if (isEditing) "Cancel" else "Edit")
}

// Auto-hold switch: saves the stored dates with the new auto-hold flag and reports it.
private fun setDocExpiryAutoHold(
    context: Context,
    rider: RiderProfile,
    dlStr: String,
    rcStr: String,
    insStr: String,
    docFeedback: MutableState<String?>,
    isChecked: Boolean
) {
    // Passes the row's stored dates with the new flag, so it keeps the dates as they are and never
    // takes unsaved draft text.
    QuickDeliveryOperationsManager.upsertRiderDocExpiry(context, rider.riderId, rider.name, dlStr, rcStr, insStr, isChecked)
    docFeedback.value = if (isChecked) "Auto-hold on expired documents ON for ${rider.name}" else "Auto-hold on expired documents OFF for ${rider.name}"
}

// Setters of the DL, insurance and RC expiry drafts.
private fun setDlExpiryDraft(dlExpiryDraft: MutableState<String>, updated: String) {
    dlExpiryDraft.value = updated
}

private fun setInsExpiryDraft(insExpiryDraft: MutableState<String>, updated: String) {
    insExpiryDraft.value = updated
}

private fun setRcExpiryDraft(rcExpiryDraft: MutableState<String>, updated: String) {
    rcExpiryDraft.value = updated
}

// Save: stores the three drafts, keeping the record's auto-hold flag, closes the editor and reports it.
private fun saveDocExpiryDrafts(
    context: Context,
    rider: RiderProfile,
    rec: RiderDocExpiryRecord?,
    dlExpiryDraft: MutableState<String>,
    rcExpiryDraft: MutableState<String>,
    insExpiryDraft: MutableState<String>,
    selectedRiderForEdit: MutableState<RiderProfile?>,
    docFeedback: MutableState<String?>
) {
    // Drafts are saved exactly as typed, with no date check here; a rider with no record is saved
    // with auto-hold off.
    QuickDeliveryOperationsManager.upsertRiderDocExpiry(
        context,
        rider.riderId,
        rider.name,
        dlExpiryDraft.value,
        rcExpiryDraft.value,
        insExpiryDraft.value,
        rec?.autoHoldOnExpired == true
    )
    // The editor closes right after the call, and the message does not depend on any result.
    selectedRiderForEdit.value = null
    docFeedback.value = "✅ Document expiry dates saved for ${rider.name}"
}
