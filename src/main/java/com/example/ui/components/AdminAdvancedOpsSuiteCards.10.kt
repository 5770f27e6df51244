/*
 * Two Jetpack Compose admin cards read shared state from QuickDeliveryOperationsManager and send
 * admin edits back to it. Each card first calls QuickDeliveryOperationsManager.ensureLoaded
 * through a LaunchedEffect, then collects one of the manager's state flows: rider document
 * expiries or order disputes. When the manager publishes a new value, the card recomposes. The
 * expiry card lists the riders passed in, flags rows whose record reads as expired, and opens an
 * edit desk for one rider whose three text drafts are committed with addOrUpdateRiderDocExpiry.
 * The dispute card splits disputes into open and resolved, lets the admin refund or reject each
 * open one through processDisputeRefundByAdmin, and logs up to three resolved ones.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.cloud.DisputeStatus
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.cloud.RiderDocExpiryRecord
import com.example.data.model.RiderProfile

// ── Palette ──────────────────────────────────────────────────────────────────
private val OpsCrimson = Color(0xFFDC2626)
private val OpsEmerald = Color(0xFF059669)
private val OpsSlate = Color(0xFF475569)

// ── 1. Rider Document Expiry Card ─────────────────────────────────────────────
@Composable
fun AdminRiderDocExpiryCard(riders: List<RiderProfile>) {
    // This context is used both for the initial load and for every manager call made from the
    // click handlers below.
    val context = LocalContext.current

    // A LaunchedEffect keyed on Unit runs its block once, when the card enters composition.
    // Recomposing with a new riders list does not run it again.
    LaunchedEffect(Unit) {
        QuickDeliveryOperationsManager.ensureLoaded(context)
    }

    // The value is a map keyed by riderId. Reading it through collectAsState subscribes the card,
    // so a commit that updates the manager's flow redraws the affected row.
    val docExpiries by QuickDeliveryOperationsManager.riderDocExpiries.collectAsState()
    // Holds the id of the rider whose edit desk is open, and null hides the desk. Because it is a
    // single value, opening another rider's desk replaces the current one.
    var selectedRiderForEdit by remember { mutableStateOf<String?>(null) }
    // The three drafts are remembered once for the whole card, not once per rider. Opening a
    // different rider's desk therefore shows whatever was last typed, not that rider's stored
    // dates.
    var dlExpiryDraft by remember { mutableStateOf("2026-12-31") }
    var rcExpiryDraft by remember { mutableStateOf("2027-06-30") }
    var insExpiryDraft by remember { mutableStateOf("2026-11-20") }
    // Holds the message returned by the most recent commit. It stays null until the first commit,
    // and each later commit replaces it.
    var docFeedback by remember { mutableStateOf<String?>(null) }

    Card(
        modifier = Modifier.fillMaxWidth().testTag("admin_rider_doc_expiry_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            // Header
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.Security, null, tint = OpsCrimson, modifier = Modifier.size(24.dp))
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Rider Document Expiry Tracker",
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 18.sp,
                        color = OpsSlate
                    )
                    Text(
                        "Enforce document compliance and OTP live safety standards.",
                        color = OpsSlate,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Feedback is always drawn in the success colour, whatever text the manager returned.
            docFeedback?.let { msg ->
                Spacer(Modifier.height(8.dp))
                Text(msg, color = OpsEmerald, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(14.dp))

            // Rider choice cards
            riders.forEach { rider ->
                val records = docExpiries[rider.riderId] ?: RiderDocExpiryRecord(rider.riderId)
                // A rider with no stored record gets a fresh RiderDocExpiryRecord built from the
                // id alone, so every rider still gets a row. The row is flagged when allDocsValid
                // is false or when the message contains "EXPIRED". A message holding
                // "CRITICAL_EXPIRED" already matches that first contains check. For example,
                // allDocsValid true with a null message stays unflagged, while a message
                // containing "DL EXPIRED" gets the crimson tint and border.
                val isExpired = !records.allDocsValid || (records.expiryStatusMsg?.contains("EXPIRED") == true) || (records.expiryStatusMsg?.contains("CRITICAL_EXPIRED") == true)

                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    colors = CardDefaults.cardColors(containerColor = if (isExpired) OpsCrimson.copy(0.04f) else Color.White),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, if (isExpired) OpsCrimson.copy(0.35f) else Color(0xFFE2E8F0))
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(rider.name, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                            Spacer(Modifier.height(3.dp))
                            // A null message shows the fallback sentence. The colour still follows
                            // isExpired, so a record with allDocsValid false and no message shows
                            // that fallback sentence in crimson.
                            Text(
                                records.expiryStatusMsg ?: "Vehicle valid. No expiries tracked.",
                                color = if (isExpired) OpsCrimson else OpsEmerald,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                        // The button only records this rider's id, which makes the desk appear
                        // below the list on the next recomposition. The drafts are not reset. The
                        // test tag includes riderId so that each row's button can be found on its
                        // own.
                        Button(
                            onClick = { selectedRiderForEdit = rider.riderId },
                            colors = ButtonDefaults.buttonColors(containerColor = OpsSlate),
                            shape = RoundedCornerShape(6.dp),
                            modifier = Modifier.height(32.dp).testTag("edit_doc_expiry_btn_${rider.riderId}")
                        ) {
                            Text("Index", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Desk for selected rider
            if (selectedRiderForEdit != null) {
                // The id is copied into a local val inside the null check so that the commit
                // lambda captures a fixed id. It then still names the right rider while it sets
                // selectedRiderForEdit back to null.
                val destRiderId = selectedRiderForEdit!!
                // find returns null when the riders list no longer holds this id. The title
                // template below then prints the literal text "null" in place of a name.
                val destRider = riders.find { it.riderId == destRiderId }
                val existingRecord = docExpiries[destRiderId]

                Spacer(Modifier.height(18.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC)),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, Color(0xFFCBD5E1))
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(
                            "Document index desk for ${destRider?.name}",
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 15.sp,
                            color = OpsCrimson
                        )
                        Spacer(Modifier.height(8.dp))

                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The fields accept any text. No date format is checked here, and the
                            // strings reach the manager exactly as typed.
                            OutlinedTextField(
                                value = dlExpiryDraft,
                                onValueChange = { dlExpiryDraft = it },
                                label = { Text("DL Expiry", fontSize = 9.sp) },
                                modifier = Modifier.weight(1f).height(52.dp),
                                textStyle = LocalTextStyle.current.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            )
                            OutlinedTextField(
                                value = rcExpiryDraft,
                                onValueChange = { rcExpiryDraft = it },
                                label = { Text("RC Expiry", fontSize = 9.sp) },
                                modifier = Modifier.weight(1f).height(52.dp),
                                textStyle = LocalTextStyle.current.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            )
                            OutlinedTextField(
                                value = insExpiryDraft,
                                onValueChange = { insExpiryDraft = it },
                                label = { Text("Insurance", fontSize = 9.sp) },
                                modifier = Modifier.weight(1f).height(52.dp),
                                textStyle = LocalTextStyle.current.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            )
                        }

                        Spacer(Modifier.height(10.dp))

                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The commit sends the raw drafts to the manager and shows the message
                            // it returns. It then clears the selection, so the desk closes on the
                            // same recomposition that shows the feedback.
                            Button(
                                onClick = {
                                    docFeedback = QuickDeliveryOperationsManager.addOrUpdateRiderDocExpiry(
                                        context = context,
                                        riderId = destRiderId,
                                        dlExpiry = dlExpiryDraft,
                                        rcExpiry = rcExpiryDraft,
                                        insuranceExpiry = insExpiryDraft
                                    )
                                    selectedRiderForEdit = null
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = OpsEmerald),
                                shape = RoundedCornerShape(6.dp),
                                modifier = Modifier.weight(1f).height(44.dp).testTag("commit_doc_edit_btn")
                            ) {
                                Text("✓ Commit expiries to Cloud", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }

                            // Discard only closes the desk. The drafts keep their edits,
                            // docFeedback is unchanged and nothing is sent to the manager.
                            OutlinedButton(
                                onClick = { selectedRiderForEdit = null },
                                shape = RoundedCornerShape(6.dp),
                                modifier = Modifier.weight(0.6f).height(44.dp)
                            ) {
                                Text("Discard", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── 2. Customer Dispute & Refund Desk Card ───────────────────────────────────
@Composable
fun AdminDisputeRefundDeskCard() {
    val context = LocalContext.current

    // The load runs once when this card enters composition, in the same way as in the expiry card.
    LaunchedEffect(Unit) {
        QuickDeliveryOperationsManager.ensureLoaded(context)
    }

    // Both filtered lists below are rebuilt from this flow value on every recomposition, and each
    // keeps the order of the manager's list.
    val disputes by QuickDeliveryOperationsManager.orderDisputes.collectAsState()
    // OPEN disputes go to the action list, and every other status goes to the log. A dispute
    // therefore moves from one list to the other as soon as the manager publishes its new status.
    val pendingDisputes = disputes.filter { it.status == DisputeStatus.OPEN }
    val resolvedDisputes = disputes.filter { it.status != DisputeStatus.OPEN }

    var deskFeedback by remember { mutableStateOf<String?>(null) }
    // One amount draft is shared by all open disputes and applies to whichever Refund button is
    // pressed. It is not cleared after a refund.
    var refundAmountDraft by remember { mutableStateOf("50") }

    Card(
        modifier = Modifier.fillMaxWidth().testTag("admin_dispute_refund_desk_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.Report, null, tint = Color(0xFFD97706), modifier = Modifier.size(24.dp))
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Dispute & Instant Refund Desk", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, color = OpsSlate)
                    Text(
                        "Manage customer complaints and credit instant database wallet refunds.",
                        color = OpsSlate,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // The amount field sits in the header row beside the title. Its text is parsed
                // only when a Refund button is drawn or clicked, not as the admin types.
                OutlinedTextField(
                    value = refundAmountDraft,
                    onValueChange = { refundAmountDraft = it },
                    label = { Text("Credit ₹", fontSize = 9.sp) },
                    modifier = Modifier.width(90.dp).height(52.dp),
                    textStyle = LocalTextStyle.current.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold)
                )
            }

            // Only the latest refund or rejection message is shown, because each action overwrites
            // deskFeedback.
            deskFeedback?.let { msg ->
                Spacer(Modifier.height(8.dp))
                Text(msg, color = OpsEmerald, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(14.dp))

            // With no OPEN disputes, a single line replaces the action list. The resolved log
            // below is still drawn if it has entries.
            if (pendingDisputes.isEmpty()) {
                Text(
                    "No open complaints. Customer accounts are happy!",
                    color = OpsSlate,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(vertical = 6.dp)
                )
            } else {
                // One yellow row is drawn per open dispute. Each row's buttons pass that row's
                // disputeId, so an action affects only the dispute shown in its row.
                pendingDisputes.forEach { dispute ->
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFEFCE8)),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, Color(0xFFFEF08A))
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        "Complaint by: ${dispute.customerName}",
                                        fontWeight = FontWeight.ExtraBold,
                                        fontSize = 12.sp,
                                        color = Color(0xFF92400E)
                                    )
                                    Text(
                                        "Reason: ${dispute.reason}",
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 11.sp,
                                        color = Color(0xFFB45309)
                                    )
                                }

                                // Beyond the existing floor and fallback, there is no upper bound.
                                // The amount passed is the full Double, while the note and
                                // feedback use toInt, which truncates. For example, "120.75"
                                // credits 120.75 but reads ₹120 in both texts. The feedback is set
                                // right after the call, and the call's result is not read here.
                                Button(
                                    onClick = {
                                        // Falls back to ₹50 for unparsable input; at least ₹10 is credited
                                        val amt = refundAmountDraft.toDoubleOrNull()?.coerceAtLeast(10.0) ?: 50.0
                                        QuickDeliveryOperationsManager.processDisputeRefundByAdmin(
                                            context = context,
                                            disputeId = dispute.disputeId,
                                            approved = true,
                                            refundAmount = amt,
                                            copyNote = "Instant ₹${amt.toInt()} Wallet Refund approved by Admin"
                                        )
                                        deskFeedback = "✅ Refunded ₹${amt.toInt()} to ${dispute.customerName}'s Wallet!"
                                    },
                                    colors = ButtonDefaults.buttonColors(containerColor = OpsEmerald),
                                    shape = RoundedCornerShape(6.dp)
                                ) {
                                    // The label shows the same parsed and clamped amount that the
                                    // click credits, so "5" reads ₹10 and "abc" reads ₹50.
                                    Text("✓ Refund ₹${(refundAmountDraft.toDoubleOrNull()?.coerceAtLeast(10.0) ?: 50.0).toInt()}", fontWeight = FontWeight.Bold)
                                }

                                Spacer(Modifier.width(6.dp))

                                // Reject sends approved false with a zero amount and a fixed note,
                                // so the typed amount is ignored for rejections.
                                OutlinedButton(
                                    onClick = {
                                        QuickDeliveryOperationsManager.processDisputeRefundByAdmin(
                                            context, dispute.disputeId, approved = false, refundAmount = 0.0, copyNote = "Rejected after proof inspection"
                                        )
                                        deskFeedback = "Dispute ${dispute.disputeId} marked Rejected"
                                    },
                                    colors = ButtonDefaults.outlinedButtonColors(contentColor = OpsCrimson),
                                    shape = RoundedCornerShape(6.dp)
                                ) {
                                    Text("Reject", fontWeight = FontWeight.Bold, fontSize = 10.sp)
                                }
                            }
                        }
                    }
                }
            }

            // Recent resolutions showcase
            if (resolvedDisputes.isNotEmpty()) {
                // The log appears only when at least one dispute has a status other than OPEN.
                Spacer(Modifier.height(14.dp))
                Text("Recent Complaint Logs", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))

                // take(3) shows the first three resolved disputes in the manager's list order.
                // Whether those are the newest depends on how the manager orders its list.
                resolvedDisputes.take(3).forEach { resolved ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "• ${resolved.disputeId} (${resolved.customerName})",
                            fontWeight = FontWeight.Bold,
                            fontSize = 11.sp,
                            color = OpsSlate,
                            modifier = Modifier.weight(1f)
                        )
                        // The badge background uses an emerald tint for REFUNDED and a slate tint
                        // for every other status.
                        Box(modifier = Modifier.background(
                            if (resolved.status == DisputeStatus.REFUNDED) OpsEmerald.copy(0.15f) else OpsSlate.copy(0.15f),
                            RoundedCornerShape(4.dp)
                        )) {
                            // A REFUNDED badge shows the amount truncated by toInt, so 49.5 reads
                            // "REFUNDED ₹49". Any other status shows its enum name, such as
                            // "REJECTED".
                            Text(
                                if (resolved.status == DisputeStatus.REFUNDED) "REFUNDED ₹${resolved.refundAmountInr.toInt()}" else resolved.status.name,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                color = when (resolved.status) {
                                    // Every DisputeStatus value is listed because a when used as
                                    // an expression must be exhaustive. Adding a new status would
                                    // require a branch here.
                                    DisputeStatus.OPEN -> OpsCrimson
                                    DisputeStatus.REFUNDED -> OpsEmerald
                                    DisputeStatus.REJECTED -> OpsSlate
                                },
                                fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }
    }
}
