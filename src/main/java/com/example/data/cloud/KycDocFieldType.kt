/*
 * Lists the KYC document kinds, each paired with a readable display label.
 */
package com.example.data.cloud

enum class KycDocFieldType(val label: String) {
    AADHAAR("Aadhaar Card"),
    PAN("PAN Card"),
    DRIVING_LICENCE("Driving Licence"),
    VEHICLE_RC("Vehicle RC"),
    LIVE_SELFIE("Live Selfie")
}
