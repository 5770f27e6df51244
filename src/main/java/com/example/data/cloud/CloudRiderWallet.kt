/*
 * Maps a rider's wallet document in Cloud Firestore to a Kotlin object and back. Reads fill the
 * constructor parameters, with @DocumentId taking the document's id and stored fields not declared
 * here skipped. toWriteMap builds the field map for a write. Money is held as whole paise in Long,
 * and both timestamps stay null until the server sets them.
 */
package com.example.data.cloud

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class CloudRiderWallet(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val riderId: String = "RIDER-101",
    val riderName: String = "Rohan Kapoor",
    val balancePaise: Long = 148_000L,
    val commissionDebtPaise: Long = 9_000L,
    val maxCommissionDebtPaise: Long = 15_000L,
    val workMode: String = "FULL_TIME",
    val shiftStatus: String = "ONLINE_ACTIVE",
    val batteryPercent: Long = 85L,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    /**
     * id is not in the map because Firestore keeps it as the document's name. updatedAt is always
     * a server timestamp, and createdAt becomes one whenever isNew is true or no time was read, so
     * toWriteMap(false) on a freshly built wallet still stamps createdAt.
     */
    fun toWriteMap(isNew: Boolean = true): Map<String, Any> {
        return mapOf(
            "userId" to userId,
            "riderId" to riderId,
            "riderName" to riderName,
            "balancePaise" to balancePaise,
            "commissionDebtPaise" to commissionDebtPaise,
            // Written as the fixed cap, not this instance's value
            "maxCommissionDebtPaise" to 15_000L,
            "workMode" to workMode,
            "shiftStatus" to shiftStatus,
            "batteryPercent" to batteryPercent,
            // Keep the stored creation time unless this is a new document
            "createdAt" to (if (isNew || createdAt == null) FieldValue.serverTimestamp() else createdAt),
            "updatedAt" to FieldValue.serverTimestamp()
        )
    }
}
