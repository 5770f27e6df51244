/*
 * Renders a rider's identity, vehicle, insurance and bank details as a vertical stack of small
 * text lines in Jetpack Compose. The class receives a document vault and a rider profile at
 * construction, and its single composable method reads their fields while it composes, placing
 * each value into a fixed label string. Only the vehicle type title comes from the profile; every
 * other value comes from the vault. Nothing is stored or changed here, and Content must be called
 * from inside a composable scope.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.RiderProfile
import com.example.ui.theme.DeepNavy
import com.example.ui.theme.PrimaryTeal

/**
 * Both constructor values are private and only Content reads them, so this class shows the data
 * but never changes it.
 */
class RiderCompleteDocumentsSection(
    private val docVault: RiderCompleteDocumentVault,
    private val rider: RiderProfile
) {
    @Composable
    fun Content() {
        // Adds 10dp of padding around the column and a 4dp gap between lines, and aligns each line
        // to the start edge.
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The heading is a fixed string and does not depend on any vault field.
            Text(
                "📄 COMPLETE RIDER DOCUMENTS VAULT & PERSONAL MICRO-DETAILS (6/6 VERIFIED ONLINE)",
                style = MaterialTheme.typography.labelSmall,
                color = PrimaryTeal,
                fontWeight = FontWeight.ExtraBold
            )
            // Rows 1 and 2 carry a status beside the number and use DeepNavy at SemiBold. Rows 3 to
            // 6 use the lighter gray at default weight.
            Text(
                "1. Aadhaar Card: ${docVault.aadhaarNumber} (${docVault.aadhaarStatus})",
                style = MaterialTheme.typography.labelSmall,
                color = DeepNavy,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "2. PAN Card: ${docVault.panNumber} (${docVault.panStatus})",
                style = MaterialTheme.typography.labelSmall,
                color = DeepNavy,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "3. Driving License (DL): ${docVault.drivingLicenseNumber} • Expiry: ${docVault.dlExpiryDate} • RTO: ${docVault.dlRtoOffice}",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF334155)
            )
            // This is the only row that reads the rider profile, using vehicleType.title to label
            // the registration details.
            Text(
                "4. Vehicle RC (${rider.vehicleType.title}): Plate ${docVault.rcNumberPlate} • Chassis: ${docVault.rcChassisNumber} • Engine: ${docVault.rcEngineNumber} • Valid: ${docVault.rcFitnessValidTill}",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF334155)
            )
            Text(
                "5. Vehicle Insurance & PUC: Policy ${docVault.insurancePolicyNumber} (${docVault.insuranceProvider}, Valid ${docVault.insuranceValidTill}) • PUC: ${docVault.pucCertificateNumber}",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF334155)
            )
            // The account number and UPI ID are printed in full, exactly as the vault holds them.
            Text(
                "6. Bank & UPI Settlement: ${docVault.bankName} • A/C: ${docVault.bankAccountNumber} • IFSC: ${docVault.bankIfscCode} • UPI: ${docVault.upiId}",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF334155)
            )
            // The last two rows use a bullet instead of a number and a darker color than rows 3 to
            // 6.
            Text(
                "• Emergency Contact: ${docVault.emergencyContact} • Device: ${docVault.deviceModel}",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF0F172A)
            )
            // The address is shown in one Text with no line limit, so a long address wraps onto
            // more lines.
            Text(
                "• Residential Address: ${docVault.residentialAddress}",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF0F172A)
            )
        }
    }
}
