/*
 * Wraps one Firestore instance for the app's collections: delivery_orders with its chat_messages
 * subcollection, rider_wallets, company_ledger, remote_config, b2b_accounts and user_profiles.
 * Most methods first call requireUserId, so a signed-out caller gets an IllegalStateException.
 * Methods that create documents stamp the signed-in uid as owner instead of trusting the input.
 * Suspend methods return a Result from runCatching, and their Firestore failures are logged
 * through handleFirestoreError before being rethrown into that Result. Observe methods return
 * snapshot Flows whose catch blocks log and rethrow. Money is held as Long paise, and limits that
 * depend on a stored value are checked inside transactions.
 */
package com.example.data.cloud

import android.content.Context
import android.util.Log
import com.example.security.QuickDeliverySecurityGuard
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Transaction
import com.google.firebase.firestore.snapshots
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logs a Firestore error together with the current auth state as JSON and returns that JSON.
 */
fun handleFirestoreError(exception: Throwable, operationType: OperationType, path: String?): String {
    // FirebaseAuth.getInstance is wrapped so the error can still be logged when it throws; in that
    // case every auth field below is null.
    val auth = runCatching { FirebaseAuth.getInstance() }.getOrNull()
    val user = auth?.currentUser
    // Builds an object with error, operationType, path and authInfo. org.json's put drops a key
    // whose value is null, so a signed-out user or a null path leaves those keys out entirely.
    val errInfo = JSONObject().apply {
        // Falls back to toString() because some exceptions carry no message.
        put("error", exception.message ?: exception.toString())
        put("operationType", operationType.value)
        put("path", path)
        put("authInfo", JSONObject().apply {
            put("userId", user?.uid)
            put("email", user?.email)
            put("emailVerified", user?.isEmailVerified)
            put("tenantId", user?.tenantId)
            // Lists each linked sign-in provider with its id and e-mail; with no user the array is
            // empty rather than absent.
            put("providerInfo", JSONArray(user?.providerData?.map {
                JSONObject().apply {
                    put("providerId", it.providerId)
                    put("email", it.email)
                }
            } ?: emptyList<JSONObject>()))
        })
    }
    // The same JSON string is logged under the FirestoreError tag and returned; the callers in
    // this document ignore the return value.
    val json = errInfo.toString()
    Log.e("FirestoreError", "Firestore Error: $json")
    return json
}

/**
 * Owner-scoped Cloud Firestore repository.
 */
class QuickDeliveryCloudRepository(
    private val db: FirebaseFirestore
) {
    /**
     * Lets callers that have only a Context build the repository; the initializer makes sure
     * Firebase is set up and picks the database.
     */
    constructor(context: Context) : this(
        db = QuickDeliveryFirebaseInitializer.getFirestore(context)
    )

    /**
     * A getter rather than a stored field, so every call sees the current sign-in state without
     * rebuilding the repository.
     */
    private val auth: FirebaseAuth
        get() = Firebase.auth

    /**
     * Shared by the methods below as both the sign-in check and the owner id; it throws inside
     * runCatching, so callers receive a failed Result rather than a crash.
     */
    private fun requireUserId(): String {
        return auth.currentUser?.uid
            ?: throw IllegalStateException("User must be signed in with Google before accessing Firestore.")
    }

    /**
     * Creates a new delivery order in Firestore.
     * Uses current signed-in UID to protect ownership rules.
     * Sanitizes text and records the placement with the security guard.
     */
    suspend fun createOrder(order: CloudDeliveryOrder): Result<String> = runCatching {
        // The uid is read once and reused for the guard key and the stored owner, so both always
        // refer to the same user.
        val uid = requireUserId()

        // Client cannot mark payment verified, and the fare split must add up
        require(order.paymentStatus != "VERIFIED_PAID_TO_COMPANY") {
            "Client cannot mark an order paid directly; paymentStatus must be verified by a trusted backend."
        }
        // Example: totalAmountPaise 5000 passes only when commission and rider earning add up to
        // exactly 5000, such as 1000 plus 4000.
        require(order.totalAmountPaise == order.companyCommissionPaise + order.riderEarningPaise) {
            "Order fare split mismatch: totalAmountPaise must equal companyCommissionPaise + riderEarningPaise."
        }

        // Sanitize inputs
        val cleanName = QuickDeliverySecurityGuard.sanitizeText(order.customerName, 80)
            .takeIf { it.isNotBlank() } ?: "Customer"

        // padStart only pads short results on the left, so "12345" becomes "9999912345", an empty
        // result becomes ten nines, and anything of 10 or more characters is unchanged.
        val cleanPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(order.customerPhone)
            .padStart(10, '9')

        // Both addresses are cleaned before the length check, so the three-character minimum
        // applies to the stored text.
        val cleanPickup = QuickDeliverySecurityGuard.sanitizeText(order.pickupAddress, 300)
        val cleanDrop = QuickDeliverySecurityGuard.sanitizeText(order.dropAddress, 300)

        // These checks run before checkAndRecordOrderPlacement, so an order rejected here is never
        // recorded with the guard.
        require(cleanPickup.length >= 3 && cleanDrop.length >= 3) {
            "Pickup and drop addresses must be at least 3 characters after sanitization."
        }

        // Records the placement attempt; fails if the security guard rejects it
        QuickDeliverySecurityGuard.checkAndRecordOrderPlacement(
            actorKey = uid,
            pickupAddress = cleanPickup,
            dropAddress = cleanDrop,
            vehicleType = order.vehicleType
        ).getOrThrow()

        // Generate an orderId if blank
        val orderId = QuickDeliverySecurityGuard.sanitizeIdentifier(order.id, 64).takeIf { it.isNotBlank() }
            ?: ("ord_${UUID.randomUUID().toString().replace("-", "").take(12)}")

        // A blank or fully stripped code falls back to the fixed value "QD-1001", which any number
        // of orders can share.
        val orderCode = QuickDeliverySecurityGuard.sanitizeIdentifier(order.orderCode, 40)
            .takeIf { it.isNotBlank() } ?: "QD-1001"

        // The document id is the order id, and set without merge replaces any existing order that
        // has the same id.
        val ref = db.collection("delivery_orders").document(orderId)
        try {
            // Every user-supplied text field in the written copy is the cleaned version; proof
            // notes are sanitized only when present and stay null otherwise.
            val payload = order.copy(
                id = orderId,
                userId = uid, // Owner is always the signed-in user
                orderCode = orderCode,
                customerName = cleanName,
                customerPhone = cleanPhone,
                pickupAddress = cleanPickup,
                dropAddress = cleanDrop,
                pickupProofNote = order.pickupProofNote?.let { QuickDeliverySecurityGuard.sanitizeText(it, 300) },
                deliveryProofNote = order.deliveryProofNote?.let { QuickDeliverySecurityGuard.sanitizeText(it, 300) }
            ).toWriteMap(isNew = true)
            // await suspends until the server or the local cache accepts the write, and any
            // failure surfaces as an exception.
            ref.set(payload).await()
        } catch (e: CancellationException) {
            // Cancellation skips the error log, but the surrounding runCatching still returns it
            // as a failed Result.
            throw e
        } catch (e: Exception) {
            // Logged as CREATE with the document path, then rethrown so the Result holds the
            // original exception.
            handleFirestoreError(e, OperationType.CREATE, ref.path)
            throw e
        }

        // The id returned is the one actually used as the document key, whether given or
        // generated.
        orderId
    }

    /**
     * Observes orders placed by the given customer (the signed-in user by default).
     */
    fun observeCustomerOrders(
        userId: String = requireUserId()
    ): Flow<List<CloudDeliveryOrder>> {
        // The default userId is evaluated when the method is called, so a signed-out call throws
        // at once instead of returning a flow. The path string is used only for the error log.
        val path = "delivery_orders"
        // Each snapshot re-emits the whole matching list, not a diff. Documents that map to null
        // are dropped, so the list can be shorter than the snapshot.
        return db.collection(path)
            .whereEqualTo("userId", userId)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { document ->
                    document.toObject(CloudDeliveryOrder::class.java)
                }
            }
            .catch { error ->
                handleFirestoreError(error, OperationType.LIST, path)
                // Rethrowing ends the flow with the original error after it has been logged.
                throw error
            }
    }

    /**
     * Observes orders waiting for a rider to be assigned.
     */
    fun observeAvailableOrdersForRider(): Flow<List<CloudDeliveryOrder>> {
        // Filters on status alone, so every unassigned order is listed whoever placed it. An order
        // leaves the list when claimOrderByRider sets ASSIGNED and comes back when
        // releaseAssignedOrderBeforePickupByRider resets it.
        val path = "delivery_orders"
        return db.collection(path)
            .whereEqualTo("status", "PENDING_ASSIGNMENT")
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { document ->
                    document.toObject(CloudDeliveryOrder::class.java)
                }
            }
            .catch { error ->
                handleFirestoreError(error, OperationType.LIST, path)
                throw error
            }
    }

    /**
     * Observes orders assigned to the given rider (the signed-in user by default).
     */
    fun observeAssignedOrdersForRider(
        riderUid: String = requireUserId()
    ): Flow<List<CloudDeliveryOrder>> {
        // Matches the assignedRiderUid written by claimOrderByRider; release deletes that field,
        // so a released order drops out of this list.
        val path = "delivery_orders"
        return db.collection(path)
            .whereEqualTo("assignedRiderUid", riderUid)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { document ->
                    document.toObject(CloudDeliveryOrder::class.java)
                }
            }
            .catch { error ->
                handleFirestoreError(error, OperationType.LIST, path)
                throw error
            }
    }

    /**
     * Fetches a single order; the result holds null when the document does not exist.
     */
    suspend fun getOrderById(orderId: String): Result<CloudDeliveryOrder?> = runCatching {
        // Unlike the write methods, this does not require a signed-in user before reading.
        val ref = db.collection("delivery_orders").document(orderId)
        try {
            // ESTIMATE fills server timestamps that are still pending locally with an estimate
            // instead of null.
            ref.get().await().toObject(
                CloudDeliveryOrder::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.GET, ref.path)
            throw e
        }
    }

    /**
     * Sets the order status, and the payment status when given. Apart from the one rejected
     * payment value, neither status is checked against a list here.
     */
    suspend fun updateOrderStatusByCustomer(
        orderId: String,
        newStatus: String,
        newPaymentStatus: String?
    ): Result<Unit> = runCatching {
        // Only enforces that someone is signed in; the uid is not compared with the order's owner
        // in this method.
        requireUserId()

        // Rejected before any network call, so the order document is left untouched.
        if (newPaymentStatus == "VERIFIED_PAID_TO_COMPANY") {
            throw IllegalArgumentException("Client callback cannot set VERIFIED_PAID_TO_COMPANY without server-side signature verification.")
        }

        val orderRef = db.collection("delivery_orders").document(orderId)
        try {
            val updates = mutableMapOf<String, Any>(
                "status" to newStatus,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // A null payment status leaves the stored value unchanged, because the field is simply
            // not sent.
            if (newPaymentStatus != null) {
                updates["paymentStatus"] = newPaymentStatus
            }
            // Firestore's update fails when the document does not exist, so an unknown order id
            // becomes a failed Result instead of a new document.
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
        // Claims are keyed by the caller's uid for both the rate limit and the wallet lookup.
        val uid = requireUserId()

        // Rate limit rider claims per user
        QuickDeliverySecurityGuard.checkAndRecordEndpointCall("RIDER_CLAIM", uid).getOrThrow()

        // The cleaned id addresses the document, while the error message further down quotes the
        // id as passed in.
        val safeOrderId = QuickDeliverySecurityGuard.sanitizeIdentifier(orderId, 64)
        // A rider id that is blank after cleaning falls back to "RIDER-101".
        val safeRiderId = QuickDeliverySecurityGuard.sanitizeIdentifier(riderId, 64).ifBlank { "RIDER-101" }

        // Each rider's wallet document is keyed by the rider's uid, the same key upsertRiderWallet
        // writes.
        val walletRef = db.collection("rider_wallets").document(uid)
        val orderRef = db.collection("delivery_orders").document(safeOrderId)
        // Firestore may rerun the transaction lambda when documents change underneath it, so the
        // lambda only reads and writes through transaction. All reads come before the single
        // update, as Firestore transactions require.
        try {
            // Wallet and order checks run atomically with the assignment
            db.runTransaction { transaction ->
                val walletSnap = transaction.get(walletRef)
                // A missing wallet throws inside the lambda, which aborts the transaction with
                // nothing written.
                val wallet = walletSnap.toObject(CloudRiderWallet::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    ?: throw IllegalStateException("Rider wallet must be initialized before claiming orders.")

                // Only a rider whose shift status is exactly ONLINE_ACTIVE can claim; any other
                // value, including null, is refused.
                if (wallet.shiftStatus != "ONLINE_ACTIVE") {
                    throw IllegalStateException("Rider must be ONLINE_ACTIVE to claim an order.")
                }
                // Only the existing debt is checked here: 15000 paise still passes, while 15001 is
                // refused.
                if (wallet.commissionDebtPaise > 15000L) {
                    throw IllegalStateException("Rider commission debt exceeds ₹150.00 cap.")
                }

                // Reading the order inside the same transaction means two riders claiming at once
                // cannot both see PENDING_ASSIGNMENT and both commit.
                val orderSnap = transaction.get(orderRef)
                // A missing order document gives a null status, which fails the check below.
                val currentStatus = orderSnap.getString("status")
                if (currentStatus != "PENDING_ASSIGNMENT") {
                    throw IllegalStateException("Order $orderId is no longer PENDING_ASSIGNMENT (current: $currentStatus).")
                }

                // Only the order is written; the wallet was read to gate the claim and is not
                // changed.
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
            // Logged as UPDATE against the order path, even when the wallet read is the step that
            // failed.
            handleFirestoreError(e, OperationType.UPDATE, orderRef.path)
            throw e
        }
    }

    suspend fun releaseAssignedOrderBeforePickupByRider(
        orderId: String
    ): Result<Unit> = runCatching {
        // The uid is compared with the stored assignedRiderUid inside the transaction.
        val uid = requireUserId()
        val orderRef = db.collection("delivery_orders").document(orderId)

        try {
            // The read and the reset happen atomically, so the order cannot be claimed by someone
            // else between the check and the write.
            db.runTransaction { transaction ->
                val orderSnap = transaction.get(orderRef)
                val currentStatus = orderSnap.getString("status")
                val currentRiderUid = orderSnap.getString("assignedRiderUid")

                // Both conditions must hold. An order that is already picked up, or assigned to
                // another rider, is refused with the same message.
                if (currentStatus != "ASSIGNED" || currentRiderUid != uid) {
                    throw IllegalStateException(
                        "Only the assigned rider can release an order while in ASSIGNED state."
                    )
                }

                // FieldValue.delete removes the assignment fields instead of nulling them, so the
                // order drops out of observeAssignedOrdersForRider's query and returns to the
                // pending pool.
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
            // Refusals thrown in the lambda reach this handler too and are logged as UPDATE
            // failures.
            handleFirestoreError(e, OperationType.UPDATE, orderRef.path)
            throw e
        }
    }

    /**
     * Updates the status and any proof notes or coordinates that are given. The current status and
     * the assigned rider are not read first.
     */
    suspend fun updateRiderProofAndGps(
        orderId: String,
        newStatus: String,
        pickupProofNote: String? = null,
        deliveryProofNote: String? = null,
        riderLat: Double? = null,
        riderLng: Double? = null
    ): Result<Unit> = runCatching {
        // Only a sign-in check; the uid is not written or compared.
        requireUserId()
        val docRef = db.collection("delivery_orders").document(orderId)

        try {
            // Status and updatedAt are always sent, so even a GPS-only call must supply the
            // status.
            val updates = mutableMapOf<String, Any>(
                "status" to newStatus,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // A null argument leaves the stored field unchanged, so this method cannot clear a
            // note or a coordinate. A coordinate of 0.0 is non-null and is written.
            if (pickupProofNote != null) updates["pickupProofNote"] = pickupProofNote
            if (deliveryProofNote != null) updates["deliveryProofNote"] = deliveryProofNote
            if (riderLat != null) updates["riderLat"] = riderLat
            if (riderLng != null) updates["riderLng"] = riderLng

            // update fails for a missing order rather than creating one.
            docRef.update(updates).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, docRef.path)
            throw e
        }
    }

    /**
     * Holds the debt ceiling used by upsertRiderWallet; at 100 paise per rupee, 15_000 paise is
     * ₹150.
     */
    private companion object {
        const val MAX_NEGATIVE_COMMISSION_BALANCE_PAISE = 15_000L
    }

    // --- Rider Operations ---

    suspend fun upsertRiderWallet(wallet: CloudRiderWallet): Result<String> = runCatching {
        // The wallet document is keyed by this uid, not by any id inside the wallet argument.
        val uid = requireUserId()
        // The caller must send exactly the fixed ceiling; any other value fails before any read.
        require(wallet.maxCommissionDebtPaise == MAX_NEGATIVE_COMMISSION_BALANCE_PAISE) {
            "Maximum negative commission balance must be ₹150 (15000 paise)."
        }
        // The range includes both ends, so 0 and 15000 pass while -1 and 15001 fail.
        require(wallet.commissionDebtPaise in 0..MAX_NEGATIVE_COMMISSION_BALANCE_PAISE) {
            "Rider commission debt cannot exceed ₹150 (15000 paise)."
        }
        // One wallet per signed-in user, at rider_wallets/{uid}.
        val docRef = db.collection("rider_wallets").document(uid)
        try {
            // The existence check is a plain read followed by a separate write, not a transaction.
            val existingSnap = docRef.get().await()
            // Existing wallets keep their stored userId and maxCommissionDebtPaise, because only
            // the listed fields are sent.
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
                    userId = uid,
                    maxCommissionDebtPaise = MAX_NEGATIVE_COMMISSION_BALANCE_PAISE
                )
                // A new wallet is written with set, so every field comes from the copied wallet's
                // map.
                docRef.set(safeWallet.toWriteMap(isNew = true)).await()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Logged as CREATE whether the update branch or the create branch failed.
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            throw e
        }
        // Returns the uid, which is also the wallet's document id.
        uid
    }

    /**
     * Adds a projected commission to the caller's debt in a transaction and returns the wallet as
     * it stands after the add. It fails and writes nothing when the new total would pass the
     * wallet's own stored ceiling.
     */
    suspend fun recordCommissionDebtOrBlockIfOverLimit(
        projectedCommissionPaise: Long
    ): Result<CloudRiderWallet> = runCatching {
        // Zero passes and adds nothing but still refreshes updatedAt; negative amounts are refused
        // before any read.
        require(projectedCommissionPaise >= 0) {
            "Projected commission must be non-negative."
        }
        val uid = requireUserId()
        val docRef = db.collection("rider_wallets").document(uid)
        try {
            // runTransaction returns the lambda's value, so the awaited result is the updated
            // wallet copy.
            db.runTransaction { transaction ->
                val snapshot = transaction.get(docRef)
                // A missing wallet aborts the transaction with nothing written.
                val current = snapshot.toObject(CloudRiderWallet::class.java)
                    ?: throw IllegalStateException("Rider wallet not found.")
                // Example: a debt of 14000 plus 1000 gives 15000 and is stored if the ceiling is
                // 15000, while plus 1500 gives 15500 and is refused.
                val newDebt = current.commissionDebtPaise + projectedCommissionPaise
                // Block the rider instead of recording debt beyond the wallet's ceiling.
                if (newDebt > current.maxCommissionDebtPaise) {
                    throw IllegalStateException("Commission debt limit reached.")
                }
                // Only the debt and the timestamp change, so other wallet fields written
                // concurrently are preserved.
                transaction.update(
                    docRef,
                    mapOf(
                        "commissionDebtPaise" to newDebt,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                // The copy mirrors what was written and avoids a second read; its updatedAt is not
                // the new server time.
                current.copy(commissionDebtPaise = newDebt)
            }.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, docRef.path)
            throw e
        }
    }

    // ===============================================================
    // WRITES: Atomic Transactions & Written Meta Docs
    // ===============================================================

    // Transaction step: adds the projected commission to the rider's debt, blocking above 15000 paise.
    private fun recordCommissionDebt(
        docRef: DocumentReference,
        projectedCommissionPaise: Long,
        transaction: Transaction
    ): CloudRiderWallet {
        // The caller must invoke this before any write in its own transaction, since Firestore
        // requires all reads to come first.
        val currentSnap = transaction.get(docRef)
        // A missing wallet throws, aborting the caller's whole transaction.
        val current = currentSnap.toObject(CloudRiderWallet::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            ?: throw IllegalStateException("Rider wallet not initialized")

        // Unlike recordCommissionDebtOrBlockIfOverLimit, the ceiling here is the fixed 15000
        // rather than the wallet's stored maximum.
        val nextDebt = current.commissionDebtPaise + projectedCommissionPaise
        if (nextDebt > 15000L) {
            // The message divides by 100.0, so a debt of 15500 paise reads as "155.0 INR".
            throw IllegalStateException("Order assignment blocked: Commission debt (${nextDebt/100.0} INR) exceeds ₹150.00 limit.")
        }

        // The write is queued on the caller's transaction and commits only if the whole
        // transaction does.
        transaction.update(docRef, mapOf(
            "commissionDebtPaise" to nextDebt,
            "updatedAt" to FieldValue.serverTimestamp()
        ))

        // The returned copy carries the new debt so the caller can keep using the wallet without
        // reading it again.
        return current.copy(commissionDebtPaise = nextDebt)
    }

    suspend fun recordCompanyLedgerEntry(entry: CloudCompanyLedgerDoc): Result<String> = runCatching {
        val currentUserId = requireUserId()
        // A blank id becomes "led_" plus the first 12 hex characters of a random UUID with its
        // dashes removed.
        val id = entry.id.ifBlank { "led_${UUID.randomUUID().toString().replace("-", "").take(12)}" }
        val docRef = db.collection("company_ledger").document(id)
        // userId is replaced with the signed-in uid whatever the entry carried.
        val dto = entry.copy(userId = currentUserId).toWriteMap()
        try {
            // set replaces any ledger entry that already has this id.
            docRef.set(dto).await()
            id
        } catch (e: CancellationException) { throw e } catch (e: Exception) {

            // Logged as CREATE, then rethrown into the Result.
            handleFirestoreError(e, OperationType.CREATE, docRef.path)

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
        // The uid serves as both the rate-limit key and the stored senderUid.
        val currentUserId = requireUserId()

        // Rate limit chat sends per user
        QuickDeliverySecurityGuard.checkAndRecordEndpointCall(
            "ORDER_CHAT",
            currentUserId
        ).getOrThrow()

        // Emptiness is checked after cleaning, so a message made only of stripped characters is
        // refused.
        val cleanMessage = QuickDeliverySecurityGuard.sanitizeText(messageText, 500)
        // This check runs after the rate-limit call, so a refused message has still been counted
        // against the caller.
        if (cleanMessage.isEmpty() || cleanMessage.length > 500) {
            throw IllegalArgumentException("Chat message must be between 1 and 500 characters after sanitization.")
        }
        // The comparison is case-sensitive, so "rider" is refused.
        if (senderRole != "CUSTOMER" && senderRole != "RIDER") {
            throw IllegalArgumentException("senderRole must be CUSTOMER or RIDER.")
        }

        // The cleaned order id forms the parent path under which the chat message is stored.
        val cleanOrderId = QuickDeliverySecurityGuard.sanitizeIdentifier(orderId, 64)
        // A blank custom id becomes "msg_" plus 12 hex characters from a random UUID.
        val cleanMessageId = QuickDeliverySecurityGuard.sanitizeIdentifier(customMessageId, 64).ifBlank {
            "msg_${UUID.randomUUID().toString().replace("-", "").take(12)}"
        }
        // The fallback name depends on the role, so a blank rider name is stored as "Rider
        // Partner".
        val cleanSenderName = QuickDeliverySecurityGuard.sanitizeText(senderName, 80).ifBlank {
            if (senderRole == "RIDER") "Rider Partner" else "Customer"
        }

        // Messages live in the order's chat_messages subcollection, which observeOrderChatMessages
        // reads.
        val docRef = db.collection("delivery_orders")
            .document(cleanOrderId)
            .collection("chat_messages")
            .document(cleanMessageId)

        try {
            // senderUid comes from the session, not from the arguments; deliveryStage is cleaned
            // only when given and stays null otherwise.
            val dto = CloudOrderChatMessage(
                id = cleanMessageId,
                orderId = cleanOrderId,
                senderUid = currentUserId,
                senderRole = senderRole,
                senderName = cleanSenderName,
                messageText = cleanMessage,
                deliveryStage = deliveryStage?.let { QuickDeliverySecurityGuard.sanitizeIdentifier(it, 64) }
            ).toWriteMap()

            // Reusing a custom message id overwrites the earlier message with that id.
            docRef.set(dto).await()
            cleanMessageId
        } catch (e: CancellationException) { throw e } catch (e: Exception) {

            handleFirestoreError(e, OperationType.CREATE, docRef.path)

            throw e

        }
    }

    /**
     * Firestore's orderBy leaves out documents that have no createdAt field, so such messages
     * never appear in the list.
     */
    fun observeOrderChatMessages(orderId: String): Flow<List<CloudOrderChatMessage>> {
        // The path string is used only in the error log; the query itself is built from the raw
        // orderId.
        val path = "delivery_orders/$orderId/chat_messages"
        // Documents that fail to map become a default message, so the list keeps the snapshot's
        // size. On error the failure is reported and rethrown to the collector.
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
                throw error

            }

    }

    /**
     * Publishes the flags to the single global document, which observeRemoteConfigFlags and
     * ObserveRemoteConfigFlagsCollector both read back.
     */
    suspend fun publishRemoteConfigFlags(flags: AdminRemoteFeatureFlags, updatedByEmail: String? = null): Result<Unit> = runCatching {
        requireUserId()
        // All clients share one fixed document, so each publish replaces the flags for every user.
        val docRef = db.collection("remote_config").document("global_flags")
        try {
            // The flags are stored both as one JSON string and as three separate booleans. Readers
            // prefer the JSON and fall back to the booleans when it is absent.
            val payload = mutableMapOf<String, Any>(
                "flagsJson" to flags.toJson().toString(),
                "b2bPostpaidEnabled" to flags.b2bPostpaidEnabled,
                "razorpayRouteSplitEnabled" to flags.razorpayRouteSplitEnabled,
                "autoKycApiEnabled" to flags.autoKycApiEnabled,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Trimmed and capped at 120 characters; a whitespace-only value counts as absent.
            val cleanEmail = updatedByEmail?.trim()?.take(120)
            // Only record the editor's e-mail when one was actually given
            if (!cleanEmail.isNullOrBlank()) {
                payload["updatedByEmail"] = cleanEmail
            }
            // set without merge replaces the whole document, so publishing without an e-mail
            // removes one recorded earlier.
            docRef.set(payload).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Logged as WRITE because set may create or replace the document.
            handleFirestoreError(e, OperationType.WRITE, docRef.path)
            throw e
        }
    }

    /**
     * Unlike ObserveRemoteConfigFlagsFlow, this never emits null. A missing document or unreadable
     * content becomes default flags, and only snapshot listener errors end the flow.
     */
    fun observeRemoteConfigFlags(): Flow<AdminRemoteFeatureFlags> {
        val path = "remote_config/global_flags"
        val coll = db.collection("remote_config")
        val docRef = coll.document("global_flags")
        // Each snapshot of the document, including later edits, produces a new flags value.
        return docRef.snapshots().map { snapshot ->
            if (!snapshot.exists()) return@map AdminRemoteFeatureFlags()
            try {
                // flagsJson wins whenever it is present, even if the separate boolean fields
                // disagree with it.
                val jsonStr = snapshot.getString("flagsJson")
                if (jsonStr != null) {
                    AdminRemoteFeatureFlags.fromJson(JSONObject(jsonStr))
                } else {
                    // Missing fields take these defaults: postpaid on, route split off, auto KYC
                    // off.
                    val b2bPostpaid = snapshot.getBoolean("b2bPostpaidEnabled") ?: true
                    val routeSplit = snapshot.getBoolean("razorpayRouteSplitEnabled") ?: false
                    val autoKyc = snapshot.getBoolean("autoKycApiEnabled") ?: false
                    AdminRemoteFeatureFlags(
                        b2bPostpaidEnabled = b2bPostpaid,
                        razorpayRouteSplitEnabled = routeSplit,
                        autoKycApiEnabled = autoKyc
                    )
                }
            } catch (_: Exception) {
                // Any parse failure, such as malformed JSON, falls back to default flags instead
                // of ending the flow.
                AdminRemoteFeatureFlags()
            }
        }.catch { e ->
            handleFirestoreError(e, OperationType.LIST, path)
            // Listener errors are logged as LIST, then rethrown so the collector sees them.
            throw e
        }
    }

    /**
     * Creates a business account request owned by the caller, with approval status and credit
     * fields forced to their starting values.
     */
    suspend fun createB2bAccountRequest(account: CloudB2bDukaanAccount): Result<String> = runCatching {
        val uid = requireUserId()
        // A blank id becomes "B2B-" plus the first six hex characters of a random UUID in upper
        // case, for example "B2B-3F9A0C".
        val accId = QuickDeliverySecurityGuard.sanitizeIdentifier(account.accountId, 64).ifBlank { "B2B-${UUID.randomUUID().toString().replace("-", "").take(6).uppercase()}" }
        val cleanShopName = QuickDeliverySecurityGuard.sanitizeText(account.shopName, 100).ifBlank { "Dukaan Partner" }
        val cleanOwnerName = QuickDeliverySecurityGuard.sanitizeText(account.ownerName, 80).ifBlank { "Owner" }
        // The same left padding with nines as in createOrder, so short numbers reach ten
        // characters.
        val cleanPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(account.ownerPhone).padStart(10, '9')
        // The value is trimmed, upper-cased and stripped of anything but letters, digits and
        // hyphens before the 20-character cap. Example: " 27ab cde-1234 " becomes "27ABCDE-1234";
        // an empty result becomes "URD".
        val cleanGstin = account.gstin.trim().uppercase().replace(Regex("[^A-Z0-9\\-]"), "").ifBlank { "URD" }.take(20)
        val cleanPickupAddress = QuickDeliverySecurityGuard.sanitizeText(account.pickupAddress, 300).ifBlank { "Shop Address" }
        val cleanGstInv = QuickDeliverySecurityGuard.sanitizeIdentifier(account.gstInvoiceNumber, 64).ifBlank { "INV-B2B-2026-1001" }

        // The account document id is the cleaned account id, and set below replaces any account
        // that already has it.
        val docRef = db.collection("b2b_accounts").document(accId)
        try {
            // Whatever the caller sent, the request is stored as pending with a zero limit, zero
            // used credit and zero billed orders; only approveOrUpdateB2bAccountByAdmin changes
            // these here.
            val sanitizedAcc = account.copy(
                accountId = accId,
                ownerUid = uid, // Enforce active session match
                shopName = cleanShopName,
                ownerName = cleanOwnerName,
                ownerPhone = cleanPhone,
                gstin = cleanGstin,
                pickupAddress = cleanPickupAddress,
                status = "PENDING_ADMIN_APPROVAL", // Default status secured to PENDING
                approvedCreditLimitInr = 0,
                usedCreditPaise = 0L,
                totalBilledOrders = 0,
                gstInvoiceNumber = cleanGstInv
            )
            docRef.set(sanitizedAcc.toCreateMap(false)).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            throw e
        }
        // Returns the id actually used as the document key.
        accId
    }

    /**
     * The default owner is resolved at call time, so a signed-out call throws before any flow
     * exists.
     */
    fun observeMyB2bAccounts(ownerUid: String = requireUserId()): Flow<List<CloudB2bDukaanAccount>> {
        val path = "b2b_accounts"
        // accountId is overwritten with the document id, so the id shown always matches the
        // document key even if the stored field differs.
        return db.collection(path)
            .whereEqualTo("ownerUid", ownerUid)
            .snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { doc -> doc.toObject(CloudB2bDukaanAccount::class.java)?.copy(accountId = doc.id) }
            }
            .catch { e ->
                handleFirestoreError(e, OperationType.LIST, path)
                throw e
            }
    }

    /**
     * Reads the whole b2b_accounts collection with no filter; this method itself performs no
     * sign-in or role check.
     */
    fun observeAllB2bAccountsForAdmin(): Flow<List<CloudB2bDukaanAccount>> {
        val path = "b2b_accounts"
        // Like observeMyB2bAccounts, accountId is taken from the document id and unreadable
        // documents are dropped.
        return db.collection(path).snapshots().map { snapshot ->
            snapshot.documents.mapNotNull { doc -> doc.toObject(CloudB2bDukaanAccount::class.java)?.copy(accountId = doc.id) }
        }.catch { e ->
            handleFirestoreError(e, OperationType.LIST, path)
            throw e
        }
    }

    /**
     * APPROVES/UPDATES B2B CREDIT ACCOUNT BY ADMIN
     */
    suspend fun approveOrUpdateB2bAccountByAdmin(
        accountId: String,
        status: String,
        approvedCreditLimitInr: Int,
        resetUsedCreditToZero: Boolean = false
    ): Result<Unit> = runCatching {
        // Only requires a signed-in user; no role is checked in this method.
        requireUserId()
        // The cleaned id must match the document key written by createB2bAccountRequest.
        val safeId = QuickDeliverySecurityGuard.sanitizeIdentifier(accountId, 64)
        val accountRef = db.collection("b2b_accounts").document(safeId)
        
        try {
            // The limit is clamped, so -5 is stored as 0 and 2,000,000 as 1,000,000 rupees. The
            // status string is stored as given, without checks.
            val updates = mutableMapOf<String, Any>(
                "status" to status,
                "approvedCreditLimitInr" to approvedCreditLimitInr.coerceIn(0, 1000000),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Resetting clears the used credit and records the settlement time; without the flag
            // both fields are left alone.
            if (resetUsedCreditToZero) {
                updates["usedCreditPaise"] = 0L
                // This time comes from the device clock, unlike updatedAt, which the server fills
                // in.
                updates["lastSettledEpochMs"] = System.currentTimeMillis()
            }
            // update fails when the account does not exist, so approval cannot create an account.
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
        // The charge is taken from the caller's own account only; the owner check happens inside
        // the transaction.
        val uid = requireUserId()
        // Zero and negative charges are refused before any read.
        if (chargePaise <= 0L) throw IllegalArgumentException("B2B charge must be positive.")
        val safeId = QuickDeliverySecurityGuard.sanitizeIdentifier(accountId, 64)
        val accountRef = db.collection("b2b_accounts").document(safeId)

        try {
            // Reading, checking the limit and incrementing happen in one transaction, so two
            // concurrent charges cannot both fit under the limit on a stale balance.
            db.runTransaction { transaction ->
                val snap = transaction.get(accountRef)
                // A missing account aborts the transaction with nothing written.
                val account = snap.toObject(CloudB2bDukaanAccount::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    ?: throw IllegalStateException("B2B account not found.")

                // Only the owner recorded at creation may charge the account.
                if (account.ownerUid != uid) throw IllegalStateException("Unauthorized B2B account owner.")
                // Any status but APPROVED, including the initial PENDING_ADMIN_APPROVAL, blocks
                // charging.
                if (account.status != "APPROVED") {
                    throw IllegalStateException("B2B account is ${account.status}; Admin approval required.")
                }

                // Check balance limits (1 INR = 100 paise)
                val limitPaise = account.approvedCreditLimitInr * 100L
                // Example: a 5000 rupee limit is 500000 paise; with 490000 used, a 15000 charge
                // gives 505000 and is refused, while 10000 gives exactly 500000 and passes.
                val nextUsedCredit = account.usedCreditPaise + chargePaise

                if (nextUsedCredit > limitPaise) {
                    throw IllegalStateException("Monthly B2B credit limit exceeded (Limit: ₹${account.approvedCreditLimitInr}).")
                }

                // Each successful charge counts as one billed order.
                val nextOrders = account.totalBilledOrders + 1

                // Only the usage counters and timestamp change; status and limit stay as the admin
                // set them.
                transaction.update(
                    accountRef,
                    mapOf(
                        "usedCreditPaise" to nextUsedCredit,
                        "totalBilledOrders" to nextOrders,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                // The returned copy reflects the committed counters, so callers need not read the
                // account again.
                account.copy(usedCreditPaise = nextUsedCredit, totalBilledOrders = nextOrders)
            }.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, accountRef.path)
            throw e
        }
    }

    // Writes the signed-in user's profile: updates the existing document, or creates it with the full payload.
    suspend fun upsertUserProfile(
        name: String,
        phone: String,
        email: String,
        role: String
    ): Result<Unit> = runCatching {
        // The profile document is keyed by the caller's uid.
        val uid = requireUserId()
        // Locale.ROOT keeps upper-casing independent of the device language; anything other than
        // RIDER or ADMIN, including a blank role, becomes CUSTOMER.
        val cleanRole = when (role.trim().uppercase(Locale.ROOT)) {
            "RIDER" -> "RIDER"
            "ADMIN" -> "ADMIN"
            else -> "CUSTOMER"
        }
        // Name and phone get the same fallbacks and padding used by the other writers, so they are
        // never empty.
        val cleanName = QuickDeliverySecurityGuard.sanitizeText(name, 80).ifBlank { "Quick User" }
        val cleanPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(phone).padStart(10, '9')
        // A blank cleaned e-mail is left out of both payloads rather than stored empty.
        val cleanEmail = QuickDeliverySecurityGuard.sanitizeEmail(email)
        val docRef = db.collection("user_profiles").document(uid)
        try {
            // This full payload, role included, is used only when no profile exists yet.
            val payload = mutableMapOf<String, Any>(
                "id" to uid,
                "name" to cleanName,
                "phone" to cleanPhone,
                "role" to cleanRole,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            if (cleanEmail.isNotBlank()) {
                payload["email"] = cleanEmail
            }
            // Existence is checked with a plain read before the write, not in a transaction.
            val snap = docRef.get().await()
            if (snap.exists()) {
                // Existing profiles keep their role; only contact details are refreshed.
                val updates = mutableMapOf<String, Any>(
                    "name" to cleanName,
                    "phone" to cleanPhone,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                if (cleanEmail.isNotBlank()) {
                    updates["email"] = cleanEmail
                }
                // update leaves role and any other stored fields untouched.
                docRef.update(updates).await()
            } else {
                // A new profile gets the role chosen above.
                docRef.set(payload).await()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Logged as WRITE, since either branch may have failed.
            handleFirestoreError(e, OperationType.WRITE, docRef.path)
            throw e
        }
    }
}
