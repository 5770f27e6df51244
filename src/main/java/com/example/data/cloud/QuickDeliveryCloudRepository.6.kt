package com.example.data.cloud

import com.example.security.QuickDeliverySecurityGuard
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Transaction
import com.google.firebase.firestore.snapshots
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class QuickDeliveryCloudRepository(
    private val db: FirebaseFirestore
) {
    // ===============================================================
    // WRITES: Atomic Transactions & Written Meta Docs
    // ===============================================================

    // Transaction step: adds the projected commission to the rider's debt, blocking above 15000 paise.
    private fun recordCommissionDebt(
        docRef: DocumentReference,
        projectedCommissionPaise: Long,
        transaction: Transaction
    ): CloudRiderWallet {
        // Firestore transactions need every read before any write, so the wallet is read before
        // update() is queued.
        val currentSnap = transaction.get(docRef)
        // ESTIMATE gives pending server timestamps a local estimate instead of null.
        val current = currentSnap.toObject(CloudRiderWallet::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            ?: throw IllegalStateException("Rider wallet not initialized")

        val nextDebt = current.commissionDebtPaise + projectedCommissionPaise
        // The limit is inclusive: 12000 + 3000 = 15000 passes, but 12000 + 3500 = 15500 throws and
        // reports 155.0 INR.
        if (nextDebt > 15000L) {
            throw IllegalStateException("Order assignment blocked: Commission debt (${nextDebt/100.0} INR) exceeds ₹150.00 limit.")
        }

        transaction.update(docRef, mapOf(
            "commissionDebtPaise" to nextDebt,
            "updatedAt" to FieldValue.serverTimestamp()
        ))

        // The returned copy holds the new debt but still has the old updatedAt.
        return current.copy(commissionDebtPaise = nextDebt)
    }

    suspend fun recordCompanyLedgerEntry(entry: CloudCompanyLedgerDoc): Result<String> = runCatching {
        val currentUserId = requireUserId()
        // A blank id becomes "led_" plus 12 hex chars; a given id makes set() replace any document
        // already stored there.
        val id = entry.id.ifBlank { "led_${UUID.randomUUID().toString().replace("-", "").take(12)}" }
        val docRef = db.collection("company_ledger").document(id)
        // The stored uid is always the signed-in user, whatever the entry carried.
        val dto = entry.copy(uid = currentUserId).toWriteMap()
        try {
            docRef.set(dto).await()
            id
        } catch (e: CancellationException) { throw e } catch (e: Exception) {

            handleFirestoreError(e, OperationType.CREATE, docRef.path)

            // Rethrowing makes runCatching return a failure after the error is reported.
            throw e

        }
    }

    // ===============================================================
    // REALTIME CHAT DISCUSSION OPERATIONS
    // ===============================================================

    suspend fun sendOrderChatMessage(
        orderId: String,
        senderRole: String,
        senderName: String,
        messageText: String,
        deliveryStage: String? = null,
        customMessageId: String = ""
    ): Result<String> = runCatching {
        val currentUserId = requireUserId()

        // Rate limit chat sends per user
        QuickDeliverySecurityGuard.checkAndRecordEndpointCall(
            "ORDER_CHAT",
            currentUserId
        ).getOrThrow()

        val cleanMessage = QuickDeliverySecurityGuard.sanitizeText(messageText, 500)
        if (cleanMessage.isEmpty() || cleanMessage.length > 500) {
            throw IllegalArgumentException("Chat message must be between 1 and 500 characters after sanitization.")
        }
        if (senderRole != "CUSTOMER" && senderRole != "RIDER") {
            throw IllegalArgumentException("senderRole must be CUSTOMER or RIDER.")
        }

        val cleanOrderId = QuickDeliverySecurityGuard.sanitizeIdentifier(orderId, 64)
        // Reusing a supplied id on retry overwrites the same message instead of adding a
        // duplicate.
        val cleanMessageId = QuickDeliverySecurityGuard.sanitizeIdentifier(customMessageId, 64).ifBlank {
            "msg_${UUID.randomUUID().toString().replace("-", "").take(12)}"
        }
        val cleanSenderName = QuickDeliverySecurityGuard.sanitizeText(senderName, 80).ifBlank {
            if (senderRole == "RIDER") "Rider Partner" else "Customer"
        }

        val docRef = db.collection("delivery_orders")
            .document(cleanOrderId)
            .collection("chat_messages")
            .document(cleanMessageId)

        try {
            val dto = CloudOrderChatMessage(
                messageId = cleanMessageId,
                orderId = cleanOrderId,
                senderUid = currentUserId,
                senderRole = senderRole,
                senderName = cleanSenderName,
                message = cleanMessage,
                deliveryStage = deliveryStage?.let { QuickDeliverySecurityGuard.sanitizeIdentifier(it, 64) }
            ).toWriteMap()

            docRef.set(dto).await()
            cleanMessageId
        } catch (e: CancellationException) { throw e } catch (e: Exception) {

            handleFirestoreError(e, OperationType.CREATE, docRef.path)

            throw e

        }
    }

    fun observeOrderChatMessages(orderId: String): Flow<List<CloudOrderChatMessage>> {
        val path = "delivery_orders/$orderId/chat_messages"
        // Documents that fail to map become a default message, so the list keeps the snapshot's
        // size. On error the failure is reported and the flow ends without further emissions.
        return db.collection("delivery_orders")
            .document(orderId)
            .collection("chat_messages")
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.map { doc ->
                    doc.toObject(CloudOrderChatMessage::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) ?: CloudOrderChatMessage()
                }
            }
            .catch { error ->

                handleFirestoreError(error, OperationType.LIST, path)

            }

    }

}
