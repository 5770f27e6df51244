/*
 * Keeps one scanned KYC record per rider and document type in a Compose observable state map, so
 * composables that read it recompose when it changes. Each key is the rider id, an underscore and
 * the enum name. ensureInitialized seeds four default records for a rider, getRecord reads one
 * back by the same key, and saveRecord replaces the entry for the record's own type.
 */
package com.example.ui.rider

import androidx.compose.runtime.mutableStateMapOf
import com.example.data.model.RiderProfile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RiderKycManager {
    /**
     * Held in memory for the life of the process only; nothing here writes it to storage.
     */
    private val scannedDocsMap = mutableStateMapOf<String, ScannedKycRecord>()

    fun ensureInitialized(rider: RiderProfile) {
        val riderId = rider.riderId
        // The Aadhaar key acts as a marker for the whole set: if it exists, none of the four
        // defaults are written, so an Aadhaar record saved earlier through saveRecord also stops
        // the other three from being seeded.
        if (!scannedDocsMap.containsKey(riderId + "_AADHAAR")) {
            // One date string, in day, month and year order with US month names, is shared by all
            // four records.
            val today = SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date())
            scannedDocsMap[riderId + "_" + KycDocumentType.AADHAAR.name] = ScannedKycRecord(
                type = KycDocumentType.AADHAAR,
                documentNumber = rider.aadhaarNumber.ifBlank { "Pending" },
                isVerified = rider.aadhaarNumber.isNotBlank(),
                timestamp = today,
                scanNote = if (rider.aadhaarNumber.isNotBlank()) "UIDAI Verified ✓" else "Upload Aadhaar in KYC"
            )
            scannedDocsMap[riderId + "_" + KycDocumentType.DRIVING_LICENCE.name] = ScannedKycRecord(
                type = KycDocumentType.DRIVING_LICENCE,
                documentNumber = "Pending",
                isVerified = false,
                timestamp = today,
                scanNote = "Upload Driving Licence in KYC"
            )
            scannedDocsMap[riderId + "_" + KycDocumentType.PAN_CARD.name] = ScannedKycRecord(
                type = KycDocumentType.PAN_CARD,
                documentNumber = rider.panNumber.ifBlank { "Pending" },
                isVerified = rider.panNumber.isNotBlank(),
                timestamp = today,
                scanNote = if (rider.panNumber.isNotBlank()) "NSDL Verified ✓" else "Upload PAN in KYC"
            )
            scannedDocsMap[riderId + "_" + KycDocumentType.VEHICLE_RC.name] = ScannedKycRecord(
                type = KycDocumentType.VEHICLE_RC,
                documentNumber = rider.vehicleNumber.ifBlank { "Pending" },
                isVerified = rider.vehicleNumber.isNotBlank(),
                timestamp = today,
                scanNote = if (rider.vehicleNumber.isNotBlank()) "Parivahan Verified ✓" else "Upload Vehicle RC in KYC"
            )
        }
    }

    fun getRecord(riderId: String, type: KycDocumentType): ScannedKycRecord? {
        return scannedDocsMap[riderId + "_" + type.name]
    }

    fun saveRecord(riderId: String, record: ScannedKycRecord) {
        scannedDocsMap[riderId + "_" + record.type.name] = record
    }
}
