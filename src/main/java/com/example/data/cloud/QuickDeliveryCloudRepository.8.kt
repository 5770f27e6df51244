package com.example.data.cloud

import com.example.security.QuickDeliverySecurityGuard
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class QuickDeliveryCloudRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    /**
     * APPROVES/UPDATES B2B CREDIT ACCOUNT BY ADMIN
     */
    suspend fun approveOrUpdateB2bAccountByAdmin(
        accountId: String,
        status: String,
        approvedCreditLimitInr: Int,
        resetUsedCreditToZero: Boolean = false
    ): Result<Unit> = runCatching {
        requireUserId()
        val safeId = QuickDeliverySecurityGuard.sanitizeIdentifier(accountId, 64)
        val accountRef = db.collection("b2b_accounts").document(safeId)
        
        try {
            val updates = mutableMapOf<String, Any>(
                "status" to status,
                "approvedCreditLimitInr" to approvedCreditLimitInr.coerceIn(0, 1000000),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            if (resetUsedCreditToZero) {
                updates["usedCreditPaise"] = 0L
                updates["lastSettledEpochMs"] = System.currentTimeMillis()
            }
            accountRef.update(updates).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, accountRef.path)
            throw e
        }
        Unit
    }

    /**
     * CHARGES B2B POSTPAID CREDIT FOR AN ORDER
     */
    suspend fun chargeB2bPostpaidOrder(
        accountId: String,
        chargePaise: Long
    ): Result<CloudB2bDukaanAccount> = runCatching {
        val uid = requireUserId()
        if (chargePaise <= 0L) throw IllegalArgumentException("B2B charge must be positive.")
        val safeId = QuickDeliverySecurityGuard.sanitizeIdentifier(accountId, 64)
        val accountRef = db.collection("b2b_accounts").document(safeId)

        try {
            db.runTransaction { transaction ->
                val snap = transaction.get(accountRef)
                val account = snap.toObject(CloudB2bDukaanAccount::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    ?: throw IllegalStateException("B2B account not found.")

                if (account.ownerUid != uid) throw IllegalStateException("Unauthorized B2B account owner.")
                if (account.status != "APPROVED") {
                    throw IllegalStateException("B2B account is ${account.status}; Admin approval required.")
                }

                // Check balance limits (1 INR = 100 paise)
                val limitPaise = account.approvedCreditLimitInr * 100L
                val nextUsedCredit = account.usedCreditPaise + chargePaise

                if (nextUsedCredit > limitPaise) {
                    throw IllegalStateException("Monthly B2B credit limit exceeded (Limit: ₹${account.approvedCreditLimitInr}).")
                }

                val nextOrders = account.totalBilledOrders + 1

                transaction.update(
                    accountRef,
                    mapOf(
                        "usedCreditPaise" to nextUsedCredit,
                        "totalBilledOrders" to nextOrders,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                account.copy(usedCreditPaise = nextUsedCredit, totalBilledOrders = nextOrders)
            }.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, accountRef.path)
            throw e
        }
    }
}
