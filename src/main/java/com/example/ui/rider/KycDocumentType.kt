/*
 * Lists the identity and vehicle documents a rider can submit for KYC. Each constant carries the
 * display strings, the sample ID placeholder, the icon and the capture guidance that belong to
 * that document.
 */
package com.example.ui.rider

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * All five properties are fixed per constant, so a new document type must supply every value.
 * Declaration order sets each constant's ordinal and its place in entries.
 */
enum class KycDocumentType(
    val title: String,
    val subtitle: String,
    val idPlaceholder: String,
    val icon: ImageVector,
    val guidelineText: String
) {
    /**
     * The placeholder masks all but the last four of the 12 digits.
     */
    AADHAAR(
        title = "Aadhaar Card",
        subtitle = "Govt. 12-Digit UIDAI Identity Card",
        idPlaceholder = "XXXX-XXXX-9021",
        icon = Icons.Default.Badge,
        guidelineText = "Align front of Aadhaar Card. Ensure photo, name, and 12-digit number are clearly visible."
    ),
    /**
     * Uses the auto-mirrored bike icon, so it flips in right-to-left layouts.
     */
    DRIVING_LICENCE(
        title = "Driving Licence (DL)",
        subtitle = "Valid 2-Wheeler / Transport Licence",
        idPlaceholder = "DL-04-2022-009871",
        icon = Icons.AutoMirrored.Filled.DirectionsBike,
        guidelineText = "Align Driving Licence card inside frame. Expiry date and transport endorsement must be legible."
    ),
    PAN_CARD(
        title = "PAN Card",
        subtitle = "Income Tax Dept. 10-Digit Alphanumeric",
        idPlaceholder = "ABCDE1234F",
        icon = Icons.Default.CreditCard,
        guidelineText = "Place PAN card flat with good lighting. QR code and permanent account number must be sharp."
    ),
    /**
     * Declared last, so it comes last in entries and has ordinal 3.
     */
    VEHICLE_RC(
        title = "Vehicle Registration (RC)",
        subtitle = "RC Certificate matching registered Bike/Auto",
        idPlaceholder = "KA-01-EQ-9876",
        icon = Icons.Default.DirectionsCar,
        guidelineText = "Scan Vehicle RC book or smart card. Registration number and chassis details should be visible."
    )
}
