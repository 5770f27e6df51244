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
import com.example.data.cloud.RiderRegistrationRecord
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository

/**
 * Holds the rider, vault and callbacks' state so that an instance can be passed wherever a
 * `ColumnScope.() -> Unit` content slot is expected. The scope handed to `invoke` arrives as
 * `card`.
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
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // SpaceBetween keeps the identity text on the left and pins the KYC badge to the right
            // edge.
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("🛡️ ${rider.name} (${rider.riderId})", color = DashNavy,
                        fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
                    // All three document numbers go through `maskDocForAdmin` with the same
                    // permission flag, so they are revealed or masked together.
                    Text("Aadhaar: ${maskDocForAdmin(vault.aadhaarNumber, hasSensitivePiiPermission)} • PAN: ${maskDocForAdmin(vault.panNumber, hasSensitivePiiPermission)} • DL: ${maskDocForAdmin(vault.drivingLicenseNumber, hasSensitivePiiPermission)}",
                        color = Color(0xFF475569), style = MaterialTheme.typography.labelSmall)
                }
                Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFECFDF5),
                    border = BorderStroke(1.dp, DashEmerald)) {
                    KycSurfaceContent(rider)
                }
            }
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both actions report through `statusBanner`. Only the document request also needs
                // `context` and the registration records.
                Button(onClick = { approveRiderAction(riders, repository, rider, statusBanner) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = DashEmerald)) {
                    ConfirmButtonLabel()
                }
                OutlinedButton(onClick = {
                    requestRiderDocumentsAction(riders, repository, context, rider, regRecords, statusBanner)
                }, modifier = Modifier.weight(1f)) { OutlinedButtonLabel() }
            }
        }
    }
}
