package com.example.data.cloud

import com.example.security.QuickDeliverySecurityGuard
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

class QuickDeliveryCloudRepository {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    suspend fun updateOrderStatusByCustomer(
        orderId: String,
        newStatus: String,
        newPaymentStatus: String?
    ): Result<Unit> = runCatching {
        requireUserId()

        if (newPaymentStatus == "VERIFIED_PAID_TO_COMPANY") {
            throw IllegalArgumentException("Client callback cannot set VERIFIED_PAID_TO_COMPANY without server-side signature verification.")
        }

        val orderRef = db.collection("delivery_orders").document(orderId)
        try {
            val updates = mutableMapOf<String, Any>(
                "status" to newStatus,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            if (newPaymentStatus != null) {
                updates["paymentStatus"] = newPaymentStatus
            }
            orderRef.update(updates).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, orderRef.path)
            throw e
        }
    }

    // --- Rider Data Sync ---

    suspend fun claimOrderByRider(orderId: String, riderId: String = "RIDER-101"): Result<Unit> = runCatching {
        val uid = requireUserId()

        // Rate limit rider claims per user
        QuickDeliverySecurityGuard.checkAndRecordEndpointCall("RIDER_CLAIM", uid).getOrThrow()

        val safeOrderId = QuickDeliverySecurityGuard.sanitizeIdentifier(orderId, 64)
        val safeRiderId = QuickDeliverySecurityGuard.sanitizeIdentifier(riderId, 64).ifBlank { "RIDER-101" }

        val walletRef = db.collection("rider_wallets").document(uid)
        val orderRef = db.collection("delivery_orders").document(safeOrderId)
        try {
            // Wallet and order checks run atomically with the assignment
            db.runTransaction { transaction ->
                val walletSnap = transaction.get(walletRef)
                val wallet = walletSnap.toObject(CloudRiderWallet::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    ?: throw IllegalStateException("Rider wallet must be initialized before claiming orders.")

                if (wallet.shiftStatus != "ONLINE_ACTIVE") {
                    throw IllegalStateException("Rider must be ONLINE_ACTIVE to claim an order.")
                }
                if (wallet.commissionDebtPaise > 15000L) {
                    throw IllegalStateException("Rider commission debt exceeds ₹150.00 cap.")
                }

                val orderSnap = transaction.get(orderRef)
                val currentStatus = orderSnap.getString("status")
                if (currentStatus != "PENDING_ASSIGNMENT") {
                    throw IllegalStateException("Order $orderId is no longer PENDING_ASSIGNMENT (current: $currentStatus).")
                }

                transaction.update(
                    orderRef,
                    mapOf(
                        "assignedRiderUid" to uid,
                        "assignedRiderId" to safeRiderId,
                        "status" to "ASSIGNED",
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
            }.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, orderRef.path)
            throw e
        }
    }

}
