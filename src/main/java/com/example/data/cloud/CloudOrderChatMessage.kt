/*
 * Firestore model for one chat message on an order, read back through its defaulted constructor
 * and written through toWriteMap so that the stored shape differs from the read shape.
 */
package com.example.data.cloud

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class CloudOrderChatMessage(
    @DocumentId
    val id: String = "",
    val orderId: String = "",
    val senderUid: String = "",
    val senderRole: String = "CUSTOMER",
    val senderName: String = "",
    val messageText: String = "",
    val deliveryStage: String? = null,
    @ServerTimestamp
    val createdAt: Timestamp? = null
) {
    fun toWriteMap(): Map<String, Any?> {
        val data = mutableMapOf<String, Any?>()
        data["orderId"] = orderId
        data["senderUid"] = senderUid
        data["senderRole"] = senderRole
        data["senderName"] = senderName.trim()
        data["messageText"] = messageText.trim()
        // Writes the server-timestamp sentinel instead of the local createdAt, so the backend sets
        // the time at write.
        data["createdAt"] = FieldValue.serverTimestamp()
        // A null or blank stage leaves the key absent, rather than storing null or an empty
        // string.
        if (!deliveryStage.isNullOrBlank()) {
            data["deliveryStage"] = deliveryStage
        }
        return data
    }
}
