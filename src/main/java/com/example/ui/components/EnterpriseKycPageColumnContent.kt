/*
 * Renders one rider's KYC review card for an admin and wires its two actions. invoke lays out a
 * header row and a button row. The header shows the rider's identity and three document numbers,
 * each passed through maskDocForAdmin with the PII permission flag, beside a status badge. Each
 * button handler rebuilds the whole riders list from the list held by the instance, replacing only
 * entries with the rider's riderId, and hands it to
 * AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList before writing statusBanner. Only
 * the re-upload path reads the registration records.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.cloud.RiderRegistrationApprovalManager
import com.example.data.cloud.RiderRegistrationRecord
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.RiderProfile
import com.example.data.model.RiderVerificationStatus
import com.example.data.repository.SharedOrderRepository
import com.example.ui.theme.DeepNavy

/**
 * Holds the rider, vault and callbacks' state; a caller runs an instance like a composable
 * function inside a `ColumnScope` content slot, e.g. `EnterpriseKycPageColumnContent(...)(this)`.
 * The scope handed to `invoke` arrives as `card`.
 */
internal class EnterpriseKycPageColumnContent(
    private val rider: RiderProfile,
    private val vault: RiderCompleteDocumentVault,
    private val hasSensitivePiiPermission: Boolean,
    private val riders: List<RiderProfile>,
    private val repository: SharedOrderRepository,
    private val regRecords: State<Map<String, RiderRegistrationRecord>>,
    private val context: Context,
    private val statusBanner: MutableState<String>,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // Gives 14 dp of inner padding and 8 dp between the header row and the button row.
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives this column all the width left after the badge is measured, so
                // long names or document lines wrap instead of pushing the badge out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("🛡️ ${rider.name} (${rider.riderId})", color = DeepNavy,
                        fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
                    // One permission flag is passed for all three numbers, so it decides how every
                    // document number in this line is shown.
                    Text("Aadhaar: ${maskDocForAdmin(vault.aadhaarNumber, hasSensitivePiiPermission)} • PAN: ${maskDocForAdmin(vault.panNumber, hasSensitivePiiPermission)} • DL: ${maskDocForAdmin(vault.drivingLicenseNumber, hasSensitivePiiPermission)}",
                        color = Color(0xFF475569), style = MaterialTheme.typography.labelSmall)
                }
                Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFECFDF5),
                    border = BorderStroke(1.dp, FairEmerald)) {
                    KycSurfaceContent(rider)
                }
            }
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons take weight(1f), so each gets half of the row width minus the 8 dp
                // gap. Each handler works from the riders list held since construction, not from a
                // fresh read of the repository.
                Button(onClick = { approveRiderAction(riders, repository, rider, statusBanner) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = FairEmerald)) {
                    ConfirmButtonLabel()
                }
                OutlinedButton(onClick = {
                    requestRiderDocumentsAction(riders, repository, context, rider, regRecords, statusBanner)
                }, modifier = Modifier.weight(1f)) { OutlinedButtonLabel() }
            }
        }
    }
}

// Badge of the KYC card: the verified mark for a VERIFIED rider, else the rider's KYC status.
@Composable
private fun KycSurfaceContent(rider: RiderProfile) {
    // Only VERIFIED shows the mark. Every other status, including the PENDING set by a re-upload
    // request, shows its displayTitle in amber bold text.
    if (rider.verificationStatus == RiderVerificationStatus.VERIFIED) {
        ComposableSingletons.lambda1()
    } else {
        Text(text = rider.verificationStatus.displayTitle, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color(0xFF92400E), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun ConfirmButtonLabel() {
    Text("✓ Confirm KYC", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
}

@Composable
private fun OutlinedButtonLabel() {
    Text("Request Re-upload", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
}

/**
 * "Confirm KYC": marks the rider VERIFIED with account status ACTIVE, saves the whole riders list
 * with that one entry replaced, and reports it in the banner.
 */
private fun approveRiderAction(
    riders: List<RiderProfile>,
    repository: SharedOrderRepository,
    rider: RiderProfile,
    statusBanner: MutableState<String>
) {
    // copy keeps every other field of the rider. Only the verification status and the
    // accountStatus string change.
    val approved = rider.copy(verificationStatus = RiderVerificationStatus.VERIFIED, accountStatus = "ACTIVE")
    AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList(
        repository,
        riders.map { if (it.riderId == rider.riderId) approved else it }
    )
    statusBanner.value = "✅ KYC confirmed for ${rider.name} (${rider.riderId})"
}

/**
 * "Request Re-upload": sends the rider's registration back (rejected, so the rider app asks for the
 * KYC documents again), sets the rider to PENDING KYC in the riders list, and reports it in the
 * banner. A rider without a registration record is only set to PENDING.
 */
private fun requestRiderDocumentsAction(
    riders: List<RiderProfile>,
    repository: SharedOrderRepository,
    context: Context,
    rider: RiderProfile,
    regRecords: State<Map<String, RiderRegistrationRecord>>,
    statusBanner: MutableState<String>
) {
    // Searches the map's values rather than its keys, and only the first record whose riderId
    // matches is rejected. This runs before the riders list is rewritten, so the rejection is
    // issued even if the list update later fails.
    regRecords.value.values.firstOrNull { it.riderId == rider.riderId }?.let { rec ->
        RiderRegistrationApprovalManager.rejectRiderByAdmin(context, rec.riderKey, "Please re-upload clear KYC document photos.")
    }
    // Unlike approval, accountStatus is left as it was, so a rider who was ACTIVE stays ACTIVE
    // while back in PENDING.
    val pending = rider.copy(verificationStatus = RiderVerificationStatus.PENDING)
    AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList(
        repository,
        riders.map { if (it.riderId == rider.riderId) pending else it }
    )
    // Written whether or not a registration record was found, so the same message appears for a
    // rider who was only set to PENDING.
    statusBanner.value = "📄 KYC document re-upload requested from ${rider.name} (${rider.riderId})"
}
