/*
 * Draws two rider-side Compose panels: a form that hands an order to a backup rider, and an SOS
 * trigger that raises a safety alert. The transfer form writes chip choices into MutableState
 * holders owned by the caller, then calls RiderOrderTransferManager.transferOrder and reports the
 * outcome through a feedback line before collapsing the panel. The SOS button loads
 * SosSafetySupportManager once per context and observes its alert flow. A double tap or long press
 * calls reportSos, and if location permission is missing it keeps the new alert id, requests
 * permission, and on grant finalizes location capture for that id. While an unresolved alert
 * matches the order and role, a forward card is shown whose button resolves it.
 */
package com.example.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

private val TrustNavy = Color(0xFF0D1B2A)

private val TransferOrange = Color(0xFFFF6B35)
val SosCrimson = Color(0xFFDC2626)
private val SosDarkRed = Color(0xFF991B1B)

// Transfer form shown inside the animated panel of the rider order transfer card:
// the reason chips, the backup rider chips, the feedback line and the confirm button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimatedVisibilityScope.RiderOrderTransferFormContent(
    orderId: String,
    context: Context,
    currentRiderId: String,
    onOrderTransferred: (String) -> Unit,
    selectedReason: MutableState<String?>,
    selectedCandidate: MutableState<BackupRiderCandidate>,
    localFeedbackMsg: MutableState<String?>,
    expanded: MutableState<Boolean>,
    remainingThisWeek: Int
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        HorizontalDivider()
        
        // Break-down reason Input
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = Icons.Default.Build,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = TransferOrange
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "Select Reason (e.g. Gadi Kharab / Breakdown):",
                style = MaterialTheme.typography.labelMedium,
                color = TrustNavy,
                fontWeight = FontWeight.Bold
            )
        }

        // Scrolls sideways so every reason stays on one line however many there are. A chip counts
        // as selected by string equality with selectedReason, and tapping a selected chip again
        // leaves it selected, so a reason can be changed but never cleared from here.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            RiderOrderTransferManager.transferReasons.forEach { r ->
                FilterChip(
                    selected = selectedReason.value == r,
                    onClick = { selectedReason.value = r },
                    label = { Text(r) }
                )
            }
        }

        Text(
            text = "Select Nearby Available Rider to Transfer Order:",
            style = MaterialTheme.typography.labelMedium,
            color = TrustNavy,
            fontWeight = FontWeight.Bold
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Candidates are matched by riderId, not by object identity, so an equal-id instance
            // held in selectedCandidate still lights up its chip. selectedCandidate is
            // non-nullable, so one candidate is always chosen, starting from whatever value the
            // caller seeded.
            RiderOrderTransferManager.backupRiders.forEach { r ->
                FilterChip(
                    selected = selectedCandidate.value.riderId == r.riderId,
                    onClick = { selectedCandidate.value = r },
                    label = { Text(r.riderId) },
                    modifier = Modifier.testTag("transfer_candidate_${r.riderId}")
                )
            }
        }

        // The line appears only while a message is set, and it uses the same green for warnings,
        // errors and success.
        localFeedbackMsg.value?.let { msg ->
            Text(
                text = msg,
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF065F46),
                fontWeight = FontWeight.Bold
            )
        }

        Button(
            onClick = {
                val target = selectedCandidate.value
                val reason = selectedReason.value
                if (reason == null) {
                    localFeedbackMsg.value = "⚠️ Select an operational reason for break-down/transfer."
                    return@Button
                }

                val success = RiderOrderTransferManager.transferOrder(
                    orderId = orderId,
                    fromRiderId = currentRiderId,
                    toRiderId = target.riderId,
                    reason = reason,
                    sendNotification = {
                        android.widget.Toast.makeText(
                            context,
                            "Transfer successful! Target rider notified of emergency transfer order.",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
                )

                if (success) {
                    // On success the message is set, the caller is told, the panel collapses and
                    // the reason is cleared, in that order. The chosen candidate is kept, and the
                    // success text stays in localFeedbackMsg for the next time the panel opens.
                    localFeedbackMsg.value = "✅ Success! Order transferred to ${target.riderId}."
                    onOrderTransferred(orderId)
                    expanded.value = false
                    selectedReason.value = null
                } else {
                    // Every false result is reported as the weekly limit, because transferOrder
                    // gives no other failure detail to this code.
                    localFeedbackMsg.value = "❌ Error: Rider reached weekly transfer threshold. Request basic admin governance."
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("rider_confirm_order_transfer_btn_$orderId"),
            colors = ButtonDefaults.buttonColors(
                containerColor = TransferOrange
            )
        ) {
            // The count comes from the caller and is not recomputed after a transfer. For example
            // 2 shows "2 allowed", while 0 or any negative value shows "Limit reached". The button
            // stays enabled either way, so the manager alone enforces the limit.
            val rem = remainingThisWeek
            Text("Transfer Order To Selected Rider (${if (rem > 0) "$rem allowed" else "Limit reached"})")
        }
    }
}

/**
 * Takes fallbackGpsCoordinates as the alert's initial location and routeSummary as its route
 * history text. onSosDispatched receives each alert the moment it is created, before any
 * permission prompt.
 */
@Composable
fun SosSafetyTriggerButtonAndBanner(
    orderId: String,
    reporterRole: String,
    reporterName: String,
    fallbackGpsCoordinates: String,
    routeSummary: String,
    onSosDispatched: ((SosSupportAlert) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The role check ignores case, so "customer" or "Customer" also composes nothing.
    if (reporterRole.equals("CUSTOMER", ignoreCase = true)) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keying remember on context runs ensureLoaded once per context instead of on every
    // recomposition. The Unit value only gives remember something to store.
    remember(context) {
        SosSafetySupportManager.ensureLoaded(context)
        Unit
    }

    val allAlertsDelegate = SosSafetySupportManager.sosAlerts.collectAsState()
    val allAlerts by allAlertsDelegate
    // Picks the first unresolved alert for this order whose role matches exactly. Unlike the guard
    // above, this comparison is case-sensitive. The result is recomputed only when the list, order
    // or role changes.
    val activeAlert = remember(allAlerts, orderId, reporterRole) {
        allAlerts.firstOrNull { !it.isResolved && it.orderId == orderId && it.reporterRole == reporterRole }
    }
    // Zero means no first tap is waiting to be paired with a second.
    val lastTapMillis = remember { mutableLongStateOf(0L) }
    val showTapHint = remember { mutableStateOf(false) }
    // Holds the alert id between launching the permission request and receiving its result.
    val pendingAlertIdAfterPermission = remember { mutableStateOf<String?>(null) }
    val roleLabel = if (reporterRole.equals("CUSTOMER", ignoreCase = true)) "customer" else "rider"

    // Either fine or coarse location is enough to finish capture. The pending id is cleared
    // whatever the result, so after a denial that alert keeps its fallback coordinates.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { rpcGranted ->
        val fine = rpcGranted[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val coarse = rpcGranted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (fine || coarse) {
            pendingAlertIdAfterPermission.value?.let { pendingId ->
                SosSafetySupportManager.finalizeLocationCaptureAfterPermission(context, pendingId, scope = scope)
            }
        }
        pendingAlertIdAfterPermission.value = null
    }

    // The lambda is rebuilt only when one of its inputs changes. The permission check runs at tap
    // time, not during composition, so a grant made in system settings is picked up on the next
    // SOS.
    val fireSosNow = remember(
        context, orderId, reporterRole, reporterName, fallbackGpsCoordinates, routeSummary,
        onSosDispatched, scope, locationPermissionLauncher
    ) {
        {
            val hasPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

            // The alert is created immediately with the fallback coordinates. hasPerm tells the
            // manager whether it may enrich the alert with live location at once.
            val created = SosSafetySupportManager.reportSos(
                context = context,
                orderId = orderId,
                reporterRole = reporterRole,
                reporterName = reporterName,
                gpsCoordinates = fallbackGpsCoordinates,
                enrichedWithLiveLocation = hasPerm,
                scope = scope,
                routeHistorySummary = routeSummary
            )
            showTapHint.value = false
            onSosDispatched?.invoke(created)

            if (!hasPerm) {
                // The id must be stored before launch, because the launcher callback reads it to
                // know which alert to finalize.
                pendingAlertIdAfterPermission.value = created.id
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A long press and the built-in double click both fire at once and reset the tap clock, so
        // a single click that follows cannot pair with an older tap.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClick = {
                        lastTapMillis.longValue = 0L
                        fireSosNow()
                    },
                    onDoubleClick = {
                        lastTapMillis.longValue = 0L
                        fireSosNow()
                    },
                    onClick = {
                        val now = System.currentTimeMillis()
                        val delta = now - lastTapMillis.longValue
                        if (delta in 1..350) {
                            fireSosNow()
                        } else {
                            lastTapMillis.longValue = now
                            showTapHint.value = true
                        }
                    }
                )
                .testTag("${roleLabel}_sos_safety_btn_$orderId"),
            shape = RoundedCornerShape(12.dp),
            color = if (activeAlert != null) SosDarkRed else SosCrimson,
            shadowElevation = 3.dp,
            border = BorderStroke(1.5.dp, Color(0xFFFECACA))
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = "SOS Emergency",
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("SOS Emergency", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text(
                        text = if (activeAlert != null) {
                            "Active alert #${activeAlert.id} · Once dispatched, live coordinates upload automatically to admin inbox"
                        } else {
                            "Hold smoothly or double tap to instantly broadcast alert via orderId snapshot"
                        },
                        fontSize = 10.5.sp,
                        color = Color.White.copy(alpha = 0.92f)
                    )
                    // The hint appears after an unpaired single tap, is hidden again by
                    // fireSosNow, and is never shown while an alert is active.
                    if (showTapHint.value && activeAlert == null) {
                        Text(
                            text = "Hint: Long press also works — syncing with simulated GPS bounds",
                            color = Color(0xFFFFF59D),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }

        AnimatedVisibility(visible = activeAlert != null) {
            // Composes nothing when there is no active alert. Otherwise it binds the alert to a
            // val so the resolve callback keeps that alert's id.
            val current = activeAlert ?: return@AnimatedVisibility
            SosCallForwardCard(
                alert = current,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("sos_forward_card_$orderId"),
                onResolve = {
                    SosSafetySupportManager.resolveSosAlert(context, current.id)
                }
            )
        }
    }
}

/**
 * Stateless card that shows an alert's stored coordinate string and route summary. Its only action
 * is passed to onResolve, so the caller decides what clearing the alert does.
 */
@Composable
private fun SosCallForwardCard(
    alert: SosSupportAlert,
    modifier: Modifier = Modifier,
    onResolve: () -> Unit
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, SosCrimson),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = "SOS Call Forward",
                    tint = SosCrimson,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "SOS Call forward to Customer",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = SosDarkRed
                )
            }
            Text(
                text = "Appeal status: ACTIVE. Admin inbox captured normalized payload with live GPS snapshot string:",
                fontSize = 11.sp,
                color = Color.DarkGray
            )
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color.White,
                border = BorderStroke(0.5.dp, SosCrimson.copy(alpha = 0.55f)),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Shows gpsCoordinates exactly as stored on the alert: the fallback string passed
                // to reportSos unless the manager has since replaced it.
                Text(
                    text = alert.gpsCoordinates,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.Black,
                    modifier = Modifier.padding(8.dp).testTag("sos_live_gps_val_${alert.id}")
                )
            }
            Text(
                text = "Snapshot summary: ${alert.routeHistorySummary}",
                fontSize = 10.5.sp,
                color = Color.Gray
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f makes the single button fill the row's width.
                OutlinedButton(
                    onClick = onResolve,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = SosDarkRed)
                ) {
                    Text("Pull All Clear", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
