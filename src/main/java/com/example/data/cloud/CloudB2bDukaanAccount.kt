/*
 * Models a B2B shop account stored in Firestore and builds the field map written when the account
 * is created. On reads, Firestore fills accountId from the document ID and skips stored fields
 * with no matching property. On creation, toCreateMap copies the profile fields as given and
 * resets approval and credit values to their starting values.
 */
package com.example.data.cloud

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class CloudB2bDukaanAccount(
    @DocumentId
    val accountId: String = "",
    val ownerUid: String = "",
    val shopName: String = "",
    val ownerName: String = "",
    val ownerPhone: String = "",
    val gstin: String = "URD",
    val pickupAddress: String = "",
    val status: String = "PENDING_ADMIN_APPROVAL",
    val approvedCreditLimitInr: Int = 0,
    val usedCreditPaise: Long = 0L,
    val totalBilledOrders: Int = 0,
    val gstInvoiceNumber: String = "INV-B2B-2026-1001",
    val lastSettledEpochMs: Long? = null,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    // Non-admin callers cannot set approval status or credit figures on creation.
    fun toCreateMap(isAdminCaller: Boolean = false): Map<String, Any> {
        // accountId is left out because it is the document ID, not a stored field. Both timestamps
        // are sent as server-timestamp sentinels, so the server clock sets them whatever the
        // object holds. For a non-admin caller, an approvedCreditLimitInr of 50000 is written as
        // 0.
        val map = mutableMapOf<String, Any>(
            "ownerUid" to ownerUid,
            "shopName" to shopName,
            "ownerName" to ownerName,
            "ownerPhone" to ownerPhone,
            "gstin" to gstin,
            "pickupAddress" to pickupAddress,
            "status" to (if (isAdminCaller) status else "PENDING_ADMIN_APPROVAL"),
            "approvedCreditLimitInr" to (if (isAdminCaller) approvedCreditLimitInr else 0),
            "usedCreditPaise" to (if (isAdminCaller) usedCreditPaise else 0L),
            "totalBilledOrders" to (if (isAdminCaller) totalBilledOrders else 0),
            "gstInvoiceNumber" to gstInvoiceNumber,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // The map's values are non-null Any, so the field is added only when present, and only
        // when non-negative: null or -1 leaves it absent from the document.
        if (lastSettledEpochMs != null && lastSettledEpochMs >= 0L) {
            map["lastSettledEpochMs"] = lastSettledEpochMs
        }
        return map
    }
}
