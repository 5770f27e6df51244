/*
 * Renders an admin card that lists riders with the DL, vehicle RC and insurance expiry dates on
 * record, colours each row by its worst document status, and lets an admin edit and save those
 * dates inline. Rider profiles and a rider-id-to-expiry map are collected from
 * StateSharedViewModel.shared as Compose state. Each date string is rated by
 * QuickDeliveryOperationsManager.computeDocExpirySeverity, and the three ratings are reduced to
 * one row severity. One remembered selection and three draft strings shared by all rows drive the
 * editor, so at most one rider is edited at a time. Saving launches a coroutine that resolves an
 * activity from the Context, calls submitRiderDocUpload and writes the outcome into one shared
 * feedback message.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.cloud.DocExpirySeverity
import com.example.data.cloud.QuickDeliveryOperationsManager
import kotlinx.coroutines.launch

// ─── Shared UI helpers ────────────────────────────────────────────────────────

@Composable
fun AdminInfoPill(text: String, bg: Color, fg: Color) {
    // A 999.dp corner radius is larger than half of any chip height this text produces, and
    // Compose clamps it, so the chip always has fully rounded ends whatever the text length.
    Surface(shape = RoundedCornerShape(999.dp), color = bg, tonalElevation = 0.dp) {
        Text(
            text = text,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            color = fg,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}

// ─── Advanced Ops Suite Palette ───────────────────────────────────────────────
private val OpsTeal = Color(0xFF0A3D3F)
/**
 * Together with OpsTeal above, these are reused across the card: OpsTeal for the header icon and
 * action buttons, OpsOrange and OpsCrimson as row borders for EXPIRING_SOON and EXPIRED, and
 * OpsNavy and OpsSlate for title and secondary text.
 */
private val OpsOrange = Color(0xFFEA580C)
private val OpsNavy = Color(0xFF0F172A)
private val OpsCrimson = Color(0xFFDC2626)
private val OpsSlate = Color(0xFF475569)

/** RIDER DOC EXPIRY CARD — 7-day expiry tracking + dashboard Auto-Hold */
@Composable
fun AdminRiderDocExpiryCard(context: Context) {
    // Both sources go through getMockIfStub with a method name, a function reference and an empty
    // fallback, and both are collected with empty initial values, so until the flows emit, the
    // card draws only its header and no rider rows.
    val riders = com.example.state.StateSharedViewModel.shared
        .getMockIfStub("getAllRiderProfiles", com.example.state.StateSharedViewModel::getAllRiderProfiles, emptyList())
        .collectAsState(initial = emptyList()).value
    // A rider whose id has no entry here gets a null expiry, and all three dates below are blank
    // and treated as missing.
    val docExpiries by com.example.state.StateSharedViewModel.shared
        .getMockIfStub("getRiderDocExpiryMap", com.example.state.StateSharedViewModel::getRiderDocExpiryMap, kotlinx.coroutines.flow.MutableStateFlow(emptyMap()))
        .collectAsState(initial = emptyMap())

    // Editing states for each rider local draft fields
    var selectedRiderForEdit by remember { mutableStateOf<String?>(null) }
    // These three drafts are shared by every rider row rather than kept per rider. They only hold
    // meaning for the rider in selectedRiderForEdit, and because that holds a single id, opening
    // another rider's editor closes the first and overwrites the drafts, dropping any unsaved
    // text.
    var dlExpiryDraft by remember { mutableStateOf("") }
    var rcExpiryDraft by remember { mutableStateOf("") }
    var insExpiryDraft by remember { mutableStateOf("") }
    // One message for the whole card, not tied to a rider: each save outcome replaces it, and
    // nothing in this card sets it back to null.
    var docFeedback by remember { mutableStateOf<String?>(null) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AdminIconBadge(Icons.Default.EventBusy, OpsTeal, size = 34)
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Rider Document Expiry & KYC Tracker",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.ExtraBold,
                        color = OpsNavy
                    )
                    Text(
                        text = "Monitor DL, Vehicle RC & Insurance expiry \u2022 7-day warning + Auto-Hold",
                        style = MaterialTheme.typography.labelSmall,
                        color = OpsSlate
                    )
                }
            }

            // Feedback message
            docFeedback?.let { msg ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFECFDF5)
                ) {
                    // Appears above the rider list once any save has produced a message; success
                    // and failure text are shown on this same surface.
                    Text(
                        text = msg,
                        modifier = Modifier.padding(10.dp),
                        fontSize = 11.sp,
                        color = OpsNavy,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // Only the first six riders, in the order the flow delivers them, get a row; any rider
            // after that is neither shown nor editable from this card.
            riders.take(6).forEach { r ->
                val expiry = docExpiries[r.riderId]

                // Determine compliance metrics for all sub-docs
                val dlStr = expiry?.dlExpiry.orEmpty()
                val rcStr = expiry?.rcExpiry.orEmpty()
                val insStr = expiry?.insuranceExpiry.orEmpty()

                // Each document is rated separately from its raw string. A rider with no map entry
                // passes three empty strings, so whatever the manager returns for an empty string
                // decides that row's colour.
                val severities = listOf(
                    QuickDeliveryOperationsManager.computeDocExpirySeverity(dlStr),
                    QuickDeliveryOperationsManager.computeDocExpirySeverity(rcStr),
                    QuickDeliveryOperationsManager.computeDocExpirySeverity(insStr)
                )

                // The worst document wins, checked EXPIRED first, then EXPIRING_SOON. Example:
                // [VALID, EXPIRING_SOON, EXPIRED] gives EXPIRED; [VALID, EXPIRING_SOON, VALID]
                // gives EXPIRING_SOON. Only when neither appears does the row count as VALID.
                val highestSeverity = when {
                    DocExpirySeverity.EXPIRED in severities -> DocExpirySeverity.EXPIRED
                    DocExpirySeverity.EXPIRING_SOON in severities -> DocExpirySeverity.EXPIRING_SOON
                    else -> DocExpirySeverity.VALID
                }

                // This is recomputed on every recomposition, so changing selectedRiderForEdit
                // flips the button label and colour both on this row and on the previously
                // selected one.
                val isEditing = selectedRiderForEdit == r.riderId

                // Background and border follow the single worst severity, while the pills below
                // still show each document's own severity.
                val containerColor = when (highestSeverity) {
                    DocExpirySeverity.EXPIRED -> Color(0xFFFEF2F2)
                    DocExpirySeverity.EXPIRING_SOON -> Color(0xFFFFF7ED)
                    else -> Color(0xFFF8FAFC)
                }
                val borderColor = when (highestSeverity) {
                    DocExpirySeverity.EXPIRED -> OpsCrimson
                    DocExpirySeverity.EXPIRING_SOON -> OpsOrange
                    else -> Color(0xFFE2E8F0)
                }

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = containerColor,
                    border = BorderStroke(1.dp, borderColor)
                ) {
                    // Each row owns a scope tied to its place in composition. If the row leaves
                    // composition, for example when the rider drops out of the first six, Compose
                    // cancels that scope and any save still running in it.
                    val coroutineScope = rememberCoroutineScope()
                    Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the name column all remaining width, so the Edit
                            // button keeps its natural size at the end of the row.
                            Column(modifier = Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "${r.name} (${r.vehicleType})",
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 12.sp,
                                        color = OpsNavy
                                    )
                                    // The hold badge reads isOnHold from the stored entry, not
                                    // from the dates. A missing entry compares null with true and
                                    // shows no badge.
                                    if (expiry?.isOnHold == true) {
                                        Spacer(Modifier.width(6.dp))
                                        Surface(
                                            shape = RoundedCornerShape(4.dp),
                                            color = OpsCrimson
                                        ) {
                                            Text(
                                                text = "AUTO-HOLD",
                                                fontSize = 8.sp,
                                                fontWeight = FontWeight.ExtraBold,
                                                color = Color.White,
                                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                                            )
                                        }
                                    }
                                }
                                Text(
                                    text = "Phone: ${r.phone} | Blend Score: ${r.performanceScore}%",
                                    fontSize = 9.sp,
                                    color = OpsSlate
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                            // Acts as a toggle. While this row is open, it closes the editor
                            // without saving; the drafts stay in state until the next opening
                            // reseeds them.
                            Button(
                                onClick = {
                                    if (isEditing) {
                                        selectedRiderForEdit = null
                                    } else {
                                        // The drafts are seeded from the stored dates, blank
                                        // when missing, at the moment of opening.
                                        // Later changes to the stored values do not reach an open
                                        // editor.
                                        selectedRiderForEdit = r.riderId
                                        dlExpiryDraft = dlStr
                                        rcExpiryDraft = rcStr
                                        insExpiryDraft = insStr
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (isEditing) Color(0xFFCFD8DC) else OpsTeal
                                ),
                                shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                            ) {
                                Text(
                                    text = if (isEditing) "Cancel" else "Edit Docs",
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 10.sp
                                )
                            }
                        }

                        // Per-document expiry pills
                        Spacer(Modifier.height(6.dp))
                        // Scrolls horizontally so the three pills stay on one line at their
                        // natural width, even when long date labels exceed the row.
                        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                            // A blank string is labelled "missing" but is still rated by
                            // computeDocExpirySeverity, so a missing date's pill colour is
                            // whatever that method returns for blank input.
                            AdminDocExpiryPill("DL: ${dlStr.ifBlank { "missing" }}", QuickDeliveryOperationsManager.computeDocExpirySeverity(dlStr))
                            Spacer(Modifier.width(4.dp))
                            AdminDocExpiryPill("RC: ${rcStr.ifBlank { "missing" }}", QuickDeliveryOperationsManager.computeDocExpirySeverity(rcStr))
                            Spacer(Modifier.width(4.dp))
                            AdminDocExpiryPill("Ins: ${insStr.ifBlank { "missing" }}", QuickDeliveryOperationsManager.computeDocExpirySeverity(insStr))
                        }

                        // Inline editor fields
                        val isEditingNow = selectedRiderForEdit == r.riderId
                        // The editor appears only under the row whose id matches the selection.
                        // The labels state the expected format, but this card passes the text on
                        // without checking it.
                        if (isEditingNow) {
                            Spacer(Modifier.height(8.dp))
                            Column(modifier = Modifier.fillMaxWidth()) {
                                // Each field writes into its shared draft on every keystroke;
                                // nothing is saved until Save Documents is tapped.
                                OutlinedTextField(
                                    value = dlExpiryDraft,
                                    onValueChange = { dlExpiryDraft = it },
                                    label = { Text("DL Expiry (YYYY-MM-DD)", fontSize = 9.sp) },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                    textStyle = LocalTextStyle.current.copy(fontSize = 11.sp),
                                    shape = RoundedCornerShape(8.dp)
                                )
                                OutlinedTextField(
                                    value = rcExpiryDraft,
                                    onValueChange = { rcExpiryDraft = it },
                                    label = { Text("Vehicle RC Expiry (YYYY-MM-DD)", fontSize = 9.sp) },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                    textStyle = LocalTextStyle.current.copy(fontSize = 11.sp),
                                    shape = RoundedCornerShape(8.dp)
                                )
                                OutlinedTextField(
                                    value = insExpiryDraft,
                                    onValueChange = { insExpiryDraft = it },
                                    label = { Text("Insurance Expiry (YYYY-MM-DD)", fontSize = 9.sp) },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                    textStyle = LocalTextStyle.current.copy(fontSize = 11.sp),
                                    shape = RoundedCornerShape(8.dp)
                                )

                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.End
                                ) {
                                    Button(
                                        onClick = {
                                            coroutineScope.launch {
                                                // The upload needs an activity resolved from the
                                                // card's Context. If findFragmentActivity yields
                                                // null, a rejection message is set and the coroutine
                                                // returns before any upload call.
                                                val h = context.findFragmentActivity() ?: run {
                                                    docFeedback = "⚠️ Rejected: Invalid activity context."
                                                    return@launch
                                                }
                                                // Blank or whitespace-only drafts are sent as null,
                                                // so a cleared field passes null for that document
                                                // rather than an empty string. The drafts are read
                                                // when the coroutine starts, right after the tap,
                                                // and the call's result is handled through the
                                                // onSuccess and onFailure chain.
                                                QuickDeliveryOperationsManager.submitRiderDocUpload(
                                                    activity = h,
                                                    riderId = r.riderId,
                                                    dlExpiry = dlExpiryDraft.ifBlank { null },
                                                    rcExpiry = rcExpiryDraft.ifBlank { null },
                                                    insuranceExpiry = insExpiryDraft.ifBlank { null }
                                                ).onSuccess {
                                                    // On success, clearing the selection closes the
                                                    // editor. On failure, the selection and drafts stay
                                                    // so the admin can correct the dates and retry, and
                                                    // the exception message is shown.
                                                    docFeedback = "✅ Uploaded and synchronized KYC documents securely to cloud storage."
                                                    selectedRiderForEdit = null
                                                }.onFailure { e ->
                                                    docFeedback = "⚠️ Validation error: ${e.message}"
                                                }
                                            }
                                        },
                                        colors = ButtonDefaults.buttonColors(containerColor = OpsTeal),
                                        shape = RoundedCornerShape(8.dp),
                                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                                    ) {
                                        Text("Save Documents", fontWeight = FontWeight.Bold, fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a small chip for one document's label, coloured by its own severity. The when covers every
 * DocExpirySeverity entry, which lets both vals be definitely assigned; a new entry in that enum
 * needs its own branch here before this compiles.
 */
@Composable
private fun AdminDocExpiryPill(label: String, severity: DocExpirySeverity) {
    val bgColor: Color
    val textColor: Color
    when (severity) {
        DocExpirySeverity.EXPIRED -> {
            bgColor = Color(0xFFFFCDD2)
            textColor = Color(0xFFB71C1C)
        }
        DocExpirySeverity.EXPIRING_SOON -> {
            bgColor = Color(0xFFFFE0B2)
            textColor = Color(0xFFE65100)
        }
        DocExpirySeverity.VALID -> {
            bgColor = Color(0xFFE8F5E9)
            textColor = Color(0xFF1B5E20)
        }
    }
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = bgColor
    ) {
        Text(
            text = label,
            fontSize = 8.sp,
            fontWeight = FontWeight.Medium,
            color = textColor,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
        )
    }
}
