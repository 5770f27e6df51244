package com.example.data.cloud

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class QuickDeliveryCloudRepository(
    private val db: FirebaseFirestore
) {
    private companion object {
        const val MAX_NEGATIVE_COMMISSION_BALANCE_PAISE = 15_000L
    }

    // --- Rider Operations ---

    suspend fun upsertRiderWallet(wallet: CloudRiderWallet): Result<String> = runCatching {
        val uid = requireUserId()
        require(wallet.maxCommissionDebtPaise == MAX_NEGATIVE_COMMISSION_BALANCE_PAISE) {
            "Maximum negative commission balance must be ₹150 (15000 paise)."
        }
        require(wallet.commissionDebtPaise in 0..MAX_NEGATIVE_COMMISSION_BALANCE_PAISE) {
            "Rider commission debt cannot exceed ₹150 (15000 paise)."
        }
        val docRef = db.collection("rider_wallets").document(uid)
        try {
            val existingSnap = docRef.get().await()
            if (existingSnap.exists()) {
                // Existing wallet: only the mutable fields are written.
                docRef.update(
                    mapOf(
                        "balancePaise" to wallet.balancePaise,
                        "commissionDebtPaise" to wallet.commissionDebtPaise,
                        "workMode" to wallet.workMode,
                        "shiftStatus" to wallet.shiftStatus,
                        "batteryPercent" to wallet.batteryPercent,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                // Initial creation: bind the wallet to the signed-in user and the fixed debt ceiling.
                val safeWallet = wallet.copy(
                    uid = uid,
                    maxCommissionDebtPaise = MAX_NEGATIVE_COMMISSION_BALANCE_PAISE
                )
                docRef.set(safeWallet.toWriteMap(includeCreatedAt = true)).await()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            throw e
        }
        uid
    }

    suspend fun recordCommissionDebtOrBlockIfOverLimit(
        projectedCommissionPaise: Long
    ): Result<CloudRiderWallet> = runCatching {
        require(projectedCommissionPaise >= 0) {
            "Projected commission must be non-negative."
        }
        val uid = requireUserId()
        val docRef = db.collection("rider_wallets").document(uid)
        try {
            db.runTransaction { transaction ->
                val snapshot = transaction.get(docRef)
                val current = snapshot.toObject(CloudRiderWallet::class.java)
                    ?: throw IllegalStateException("Rider wallet not found.")
                val newDebt = current.commissionDebtPaise + projectedCommissionPaise
                // Block the rider instead of recording debt beyond the wallet's ceiling.
                if (newDebt > current.maxCommissionDebtPaise) {
                    throw IllegalStateException("Commission debt limit reached.")
                }
                transaction.update(
                    docRef,
                    mapOf(
                        "commissionDebtPaise" to newDebt,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                current.copy(commissionDebtPaise = newDebt)
            }.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, docRef.path)
            throw e
        }
    }

}
