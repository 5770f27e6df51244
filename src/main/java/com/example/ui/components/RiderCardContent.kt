/*
 * Renders the body of one rider's card from the values passed to the constructor. It shows, in
 * order: a header with the avatar, contact line and badges; a dial-pad call button; the live
 * selfie panel; a documents summary; a trips and device status panel; and two action buttons. The
 * fields are fixed vals read on every composition, so showing different data means building a new
 * instance. The two buttons hand off to RiderCallAction and RiderDeactivateAction, which get the
 * rider, the full riders list and the repository and are kept across recompositions by remember.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.CustomerOrder
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository
import com.example.security.RiderBatteryPowerState
import com.example.security.RiderOverspeedState
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.PrimaryTeal

/** Card body of a single rider entry on the admin riders data page. */
internal class RiderCardContent(
    private val activeRiderOrder: CustomerOrder?,
    private val rider: RiderProfile,
    private val liveSelfieRecord: RiderLiveSelfieCheckInRecord,
    private val riderEmail: String,
    private val docVault: RiderCompleteDocumentVault,
    private val riderTipsEarned: Int,
    private val riderOrders: List<CustomerOrder>,
    private val overspeedState: RiderOverspeedState,
    private val batteryState: RiderBatteryPowerState,
    private val context: Context,
    private val riders: List<RiderProfile>,
    private val repository: SharedOrderRepository
) {
    /**
     * The operator invoke lets a caller run an instance like a composable function, passing the
     * enclosing ColumnScope; the content is laid out in its own Column with 14dp padding and 10dp
     * gaps between sections.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the avatar and text block all width left over after the
                // right-hand badge column is measured, so the badges keep their natural size.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    RiderVerifiedPhotoAvatar(rider.name, 48.dp)
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        // Name and ID are joined into one title, so rider ID R12 appears as the
                        // name followed by "(R12)".
                        Text(text = "${rider.name} (${rider.riderId})", style = MaterialTheme.typography.titleSmall, color = DeepNavy, fontWeight = FontWeight.ExtraBold)
                        // The number is normalised before "+91 " is added again, so both
                        // "+919876543210" and "9876543210" display as "+91 9876543210"; trim runs
                        // after removePrefix, so a leading space keeps the prefix in place.
                        Text(text = "📱 +91 ${rider.mobile.removePrefix("+91").trim()} • ✉️ $riderEmail", style = MaterialTheme.typography.labelSmall, color = Color(0xFF475569))
                        // Blood group and joining date are also printed in the documents vault
                        // below; change both lines together to keep the formats alike.
                        Text(text = "\uD83D\uDFE2 100% Online Cloud Synced • Blood Group: ${docVault.bloodGroup} • Joined: ${docVault.joiningDate}", style = MaterialTheme.typography.labelSmall, color = FairEmerald, fontWeight = FontWeight.Bold)
                    }
                }
                // Right-aligned badge stack; apart from the rider ID, its texts are fixed and not
                // derived from any rider state.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
                    Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFECFDF5), border = BorderStroke(1.dp, FairEmerald)) {
                        Text(text = "\uD83D\uDC51 PREMIUM", style = MaterialTheme.typography.labelSmall, color = Color.Black, fontWeight = FontWeight.ExtraBold, fontSize = 8.sp, modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp))
                    }
                    Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFF0FDFA)) {
                        Column(modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp), horizontalAlignment = Alignment.End) {
                            Text(text = "\uD83D\uDFE2 RIDER ACTIVE NOW", style = MaterialTheme.typography.labelSmall, color = FairEmerald, fontWeight = FontWeight.Bold, fontSize = 8.sp)
                            Text(text = "RIDER ID: ${rider.riderId}", style = MaterialTheme.typography.labelSmall, color = DeepNavy.copy(alpha = 0.7f), fontWeight = FontWeight.SemiBold, fontSize = 7.sp)
                        }
                    }
                }
            }
            // Calls without an active order still need an order reference for the dial pad.
            val orderId = activeRiderOrder?.orderId ?: "ADMIN-FLEET-CHECK"
            // Uses the same number normalisation as the contact line, and the test tag ends in the
            // rider ID so each card's button can be told apart in UI tests.
            DirectDialPadCallButton(orderId, "ADMIN", "Admin Control Center", "RIDER", rider.name, "+91 " + rider.mobile.removePrefix("+91").trim(), "admin_call_rider_btn_" + rider.riderId)
            HorizontalDivider(color = Color(0xFFE2E8F0))
            // Reading the bitmap once into a local val lets the null check below smart-cast, and
            // the value that is checked is the same value that is drawn.
            val selfieBmp = liveSelfieRecord.selfieBitmap
            Surface(modifier = Modifier.fillMaxWidth().testTag("admin_rider_live_selfie_box_" + rider.riderId), shape = RoundedCornerShape(12.dp), color = Color(0xFFECFDF5), border = BorderStroke(1.5.dp, FairEmerald)) {
                Column {
                    if (selfieBmp != null) {
                        // Crop fills the fixed 180dp height at full width, and the clip repeats
                        // the Surface's 12dp corner radius so the image does not poke past the
                        // rounded border.
                        Image(bitmap = selfieBmp.asImageBitmap(), contentDescription = "${rider.name} Live Selfie", modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                    } else {
                        // The placeholder keeps the same 180dp height as the photo, so cards with
                        // and without a selfie line up the same way.
                        Column(modifier = Modifier.fillMaxWidth().height(180.dp).background(Color(0xFFF0FFFF)).padding(16.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(text = "\uD83D\uDCCD UNTRACKED (LEGACY RIDER)", style = MaterialTheme.typography.labelSmall, color = Color(0xFFCC1010), fontWeight = FontWeight.ExtraBold)
                            Text(text = "No live camera selfie recorded during session lifecycle.", style = MaterialTheme.typography.labelSmall, color = Color(0xFF5D6469), fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    // Device model and last check-in come from the same record and are shown
                    // whether or not a bitmap exists.
                    Column(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(text = "🛠️ Device Model: ${docVault.deviceModel}", style = MaterialTheme.typography.labelSmall, color = Color(0xFF5D6469))
                            Text(text = "⏱ Last Check-In: ${liveSelfieRecord.capturedAt}", style = MaterialTheme.typography.labelSmall, color = PrimaryTeal, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // As with the selfie box, the test tag is suffixed with the rider ID to keep tags
            // unique across the list of cards.
            Surface(modifier = Modifier.fillMaxWidth().testTag("admin_rider_documents_vault_" + rider.riderId), shape = RoundedCornerShape(10.dp), color = Color(0xFFF8FAFC), border = BorderStroke(1.dp, Color(0xFFCBD5E1))) {
                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "📚 ALL DOCUMENTS DIGITAL VAULT", style = MaterialTheme.typography.labelSmall, color = DeepNavy, fontWeight = FontWeight.Bold)
                        Text(text = rider.riderId, style = MaterialTheme.typography.labelSmall, color = Color(0xFF959E9E), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE0E0E0))
                    Text(text = "Blood Group: ${docVault.bloodGroup} • Joined: ${docVault.joiningDate}", style = MaterialTheme.typography.labelSmall, color = Color(0xFF5D6469))
                }
            }
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Color(0xFFF0FDFA), border = BorderStroke(1.dp, PrimaryTeal.copy(alpha = 0.35f))) {
                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Counts every order in riderOrders with no status filter, so an empty list
                    // shows 0 trips.
                    Text(text = "Total Trips: ${riderOrders.size}", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = DeepNavy)
                    // Falls back to "NONE" when there is no active order, while the dial pad above
                    // uses a different fallback reference for the same case.
                    Text(text = "📦 Running Ride Order: ${activeRiderOrder?.orderId ?: "NONE"}", style = MaterialTheme.typography.labelSmall, color = Color(0xFF5D6469), fontSize = 8.5.sp, fontWeight = FontWeight.SemiBold)
                    // Both guard states are interpolated through their toString, so the displayed
                    // text depends on how those types render themselves.
                    Text(text = "🚦 Speed Limit Guard: $overspeedState", style = MaterialTheme.typography.labelSmall, color = DeepNavy, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                    Text(text = "🔋 Battery Health: $batteryState", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = Color(0xFF5D6469), fontSize = 8.sp)
                    // The tip amount is an Int printed as is after the rupee sign, with no
                    // grouping or decimals, so 1500 shows as "₹1500".
                    Text(text = "⚡ Incoming Wallet Tips Earned: ₹$riderTipsEarned", style = MaterialTheme.typography.labelSmall, color = PrimaryTeal, fontWeight = FontWeight.Bold)
                    Text(text = "✍️ Rider: ${rider.name}", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DeepNavy, fontSize = 8.5.sp)
                }
            }
            // Both buttons take weight 1f, so they split the row width equally after the 8dp gap.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The action object is rebuilt only when context, rider, riders or repository
                // changes; otherwise the same instance is reused across recompositions.
                val callAction = remember(context, rider, riders, repository) {
                    RiderCallAction(context, rider, riders, repository)
                }
                // The action object itself is passed as onClick, so RiderCallAction must be usable
                // as a no-argument function returning Unit.
                OutlinedButton(onClick = callAction, modifier = Modifier.weight(1f)) {
                    Text(text = "📞 Call Rider", style = MaterialTheme.typography.labelSmall)
                }
                // Keyed without context because the deactivate action is not given one; it is
                // recreated when rider, riders or repository changes.
                val deactivateAction = remember(rider, riders, repository) {
                    RiderDeactivateAction(rider, riders, repository)
                }
                Button(onClick = deactivateAction, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = PrimaryTeal)) {
                    Text(text = "Deactivate Rider", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * "Call Rider": opens the dial pad on the rider's mobile and records the call from the admin
 * console, under the same fleet-check reference the card's dial pad uses without an active order.
 */
internal class RiderCallAction(
    private val context: Context,
    private val rider: RiderProfile,
    private val riders: List<RiderProfile>,
    private val repository: SharedOrderRepository
) : () -> Unit {
    override fun invoke() {
        RiderLiveSelfieCallAndExcelManager.launchDialPadAndRecordCallOnline(
            context,
            "ADMIN-FLEET-CHECK",
            "ADMIN",
            "Admin Control Center",
            "RIDER",
            rider.name,
            rider.mobile
        )
    }
}

/**
 * "Deactivate Rider": takes the rider offline with account status INACTIVE, the status a rejected
 * KYC also gets, and saves the whole riders list with that one entry replaced.
 */
internal class RiderDeactivateAction(
    private val rider: RiderProfile,
    private val riders: List<RiderProfile>,
    private val repository: SharedOrderRepository
) : () -> Unit {
    override fun invoke() {
        val deactivated = rider.copy(isOnline = false, accountStatus = "INACTIVE")
        AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList(
            repository,
            riders.map { r ->
                if (r.riderId == rider.riderId) deactivated else r
            }
        )
    }
}
