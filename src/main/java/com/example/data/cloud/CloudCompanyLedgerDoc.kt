/*
 * Models one company ledger entry stored in Firestore and builds the map used to write it, with
 * amounts held as whole paise in a Long.
 */
package com.example.data.cloud

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp

/**
 * Both PropertyName annotations keep the stored key as "isCredit"; without them, Firestore would
 * strip the "is" prefix from the Kotlin getter and read and write the key "credit".
 */
@IgnoreExtraProperties
data class CloudCompanyLedgerDoc(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val entryType: String = "CUSTOMER_GATEWAY_COLLECTION",
    val referenceId: String = "",
    val amountPaise: Long = 0L,
    @get:PropertyName("isCredit")
    @field:PropertyName("isCredit")
    val isCredit: Boolean = true,
    val settlementStatus: String = "PENDING_IN_GATEWAY",
    val description: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null
) {
    fun toWriteMap(): Map<String, Any> {
        // id is omitted because it is the document ID. createdAt is always the server-timestamp
        // sentinel, so any value held in the object is ignored on write.
        return mapOf(
            "userId" to userId,
            "entryType" to entryType,
            "referenceId" to referenceId,
            "amountPaise" to amountPaise,
            "isCredit" to isCredit,
            "settlementStatus" to settlementStatus,
            "description" to description,
            "createdAt" to FieldValue.serverTimestamp()
        )
    }
}
