package com.example.data.cloud

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class QuickDeliveryCloudRepository(
    private val db: FirebaseFirestore
) {
    suspend fun releaseAssignedOrderBeforePickupByRider(
        orderId: String
    ): Result<Unit> = runCatching {
        val uid = requireUserId()
        val orderRef = db.collection("delivery_orders").document(orderId)

        try {
            db.runTransaction { transaction ->
                val orderSnap = transaction.get(orderRef)
                val currentStatus = orderSnap.getString("status")
                val currentRiderUid = orderSnap.getString("assignedRiderUid")

                if (currentStatus != "ASSIGNED" || currentRiderUid != uid) {
                    throw IllegalStateException(
                        "Only the assigned rider can release an order while in ASSIGNED state."
                    )
                }

                transaction.update(
                    orderRef,
                    mapOf(
                        "assignedRiderUid" to FieldValue.delete(),
                        "assignedRiderId" to FieldValue.delete(),
                        "status" to "PENDING_ASSIGNMENT",
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
            }.await()
        } catch (e: CancellationException) {
            // Cancellation is passed on without being reported as a Firestore error
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, orderRef.path)
            throw e
        }
    }

    suspend fun updateRiderProofAndGps(
        orderId: String,
        newStatus: String,
        pickupProofNote: String? = null,
        deliveryProofNote: String? = null,
        riderLat: Double? = null,
        riderLng: Double? = null
    ): Result<Unit> = runCatching {
        requireUserId()
        val docRef = db.collection("delivery_orders").document(orderId)

        try {
            val updates = mutableMapOf<String, Any>(
                "status" to newStatus,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            if (pickupProofNote != null) updates["pickupProofNote"] = pickupProofNote
            if (deliveryProofNote != null) updates["deliveryProofNote"] = deliveryProofNote
            if (riderLat != null) updates["riderLat"] = riderLat
            if (riderLng != null) updates["riderLng"] = riderLng

            docRef.update(updates).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, docRef.path)
            throw e
        }
    }

}
