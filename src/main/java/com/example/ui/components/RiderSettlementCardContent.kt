/*
 * Renders one rider's settlement row on an admin screen and lets the admin clear that rider's COD
 * commission debt. The card shows the rider's name, ID, wallet balance and debt from the
 * RiderProfile, and bank details from the document vault. The account number goes through
 * maskDocForAdmin, so it appears in full only when the PII permission flag is set. Clicking the
 * button writes a zero debt to the repository, asks the live sync manager to push the change at
 * once, and then posts a confirmation into the shared settlementNotice state.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.PrimaryTeal
import java.util.Locale

/**
 * The permission flag and profile are fixed at construction, and settlementNotice is the only
 * state this class writes back to its caller.
 */
class RiderSettlementCardContent(
    private val repository: SharedOrderRepository,
    private val rider: RiderProfile,
    private val context: Context,
    private val vault: RiderCompleteDocumentVault,
    private val hasSensitivePiiPermission: Boolean,
    private val settlementNotice: MutableState<String>
) {
    /**
     * This is declared as a ColumnScope extension, so the row is laid out as one child of whatever
     * Column calls it.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text the width left after the button, so long lines wrap
            // instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "${rider.name} (${rider.riderId})", fontWeight = FontWeight.Bold, color = DeepNavy, style = MaterialTheme.typography.titleSmall)
                // Only the account number depends on the permission; the bank name and UPI ID are
                // always shown as stored.
                Text(text = "Bank: ${vault.bankName} • A/C: ${maskDocForAdmin(vault.bankAccountNumber, hasSensitivePiiPermission)} • UPI: ${vault.upiId}", style = MaterialTheme.typography.labelSmall, color = Color(0xFF475569))
                // "%.0f" rounds to whole rupees, so 1249.6 shows as ₹1250, and Locale.US keeps the
                // digits the same on every device locale.
                Text(
                    text = "Wallet Balance: ₹${String.format(Locale.US, "%.0f", rider.walletBalanceInr)} • Pending COD Debt: ₹${String.format(Locale.US, "%.0f", rider.commissionDebtInr)}",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = FairEmerald
                )
            }
            Button(
                onClick = {
                    repository.setRiderCommissionDebt(rider.riderId, 0.0)
                    MultiPhoneLiveSyncManager.triggerImmediateSync(context)
                    settlementNotice.value = "✅ Cleared COD commission debt for ${rider.name} (${vault.upiId})"
                },
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryTeal)
            ) {
                Text("Pay & Clear Settlement", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Document or account number as the admin cards show it: in full with the sensitive-PII
 * permission, else with every letter and digit but the last four replaced by X, keeping dashes
 * and spaces, so "KA-01-EQ-4455" shows as "XX-XX-XX-4455".
 */
internal fun maskDocForAdmin(docNumber: String, hasSensitivePiiPermission: Boolean): String {
    if (hasSensitivePiiPermission) return docNumber
    // With four or fewer characters keepFrom is zero or negative, so no character is masked and
    // "4455" is shown in full.
    val keepFrom = docNumber.length - 4
    return docNumber.mapIndexed { i, c -> if (i < keepFrom && c.isLetterOrDigit()) 'X' else c }.joinToString("")
}
