package com.example.data.cloud

import android.content.Context
import com.example.security.QuickDeliverySecurityGuard
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import java.util.UUID
import java.util.concurrent.CancellationException

class QuickDeliveryCloudRepository(
    private val db: FirebaseFirestore
) {
    constructor(context: Context) : this(
        db = QuickDeliveryFirebaseInitializer.getFirestore(context)
    )

    /**
     * Read on each access, so the signed-in user is checked at call time rather than captured
     * once.
     */
    private val auth: FirebaseAuth
        get() = Firebase.auth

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
        // Throws when signed out. Inside runCatching this becomes a failed Result rather than
        // escaping.
        val uid = requireUserId()

        // Client cannot mark payment verified, and the fare split must add up
        require(order.paymentStatus != "VERIFIED_PAID_TO_COMPANY") {
            "Client cannot mark an order paid directly; paymentStatus must be verified by a trusted backend."
        }
        // Amounts are in paise and must match exactly, e.g. total 15000 = commission 3000 + rider
        // 12000. A 1-paise mismatch fails.
        require(order.totalAmountPaise == order.companyCommissionPaise + order.riderEarningPaise) {
            "Order fare split mismatch: totalAmountPaise must equal companyCommissionPaise + riderEarningPaise."
        }

        // Sanitize inputs
        val cleanName = QuickDeliverySecurityGuard.sanitizeText(order.customerName, 80)
            .takeIf { it.isNotBlank() } ?: "Customer"

        val cleanPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(order.customerPhone)
            .padStart(10, '9')

        val cleanPickup = QuickDeliverySecurityGuard.sanitizeText(order.pickupAddress, 300)
        val cleanDrop = QuickDeliverySecurityGuard.sanitizeText(order.dropAddress, 300)

        // Checked after sanitization, so an address left under 3 characters fails here, before the
        // security guard records a placement.
        require(cleanPickup.length >= 3 && cleanDrop.length >= 3) {
            "Pickup and drop addresses must be at least 3 characters after sanitization."
        }

        // Records the placement attempt; fails if the security guard rejects it
        QuickDeliverySecurityGuard.checkAndRecordOrderPlacement(
            userId = uid,
            pickup = cleanPickup,
            drop = cleanDrop,
            vehicleType = order.vehicleType
        ).getOrThrow()

        // Generate an orderId if blank
        val orderId = QuickDeliverySecurityGuard.sanitizeIdentifier(order.id, 64).takeIf { it.isNotBlank() }
            ?: ("ord_${UUID.randomUUID().toString().replace("-", "").take(12)}")

        val orderCode = QuickDeliverySecurityGuard.sanitizeIdentifier(order.orderCode, 40)
            .takeIf { it.isNotBlank() } ?: "QD-1001"

        // The document ID is the order ID, so set() with an ID that already exists replaces that
        // document.
        val ref = db.collection("delivery_orders").document(orderId)
        try {
            // Owner and cleaned text replace the caller's values. Every other field is written as
            // given.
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
            ).toWriteMap(includeServerTimestamps = true)
            ref.set(payload).await()
        } catch (e: CancellationException) {
            // Cancellation is rethrown without going through handleFirestoreError, so it is not
            // reported as a Firestore failure.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, ref.path)
            // Rethrown after reporting, so the Result carries the original exception.
            throw e
        }

        orderId
    }

    /**
     * Observes orders placed by the given customer (the signed-in user by default).
     */
    fun observeCustomerOrders(
        userId: String = requireUserId()
    ): Flow<List<CloudDeliveryOrder>> {
        // The default userId runs requireUserId when this function is called, so a signed-out call
        // throws here instead of through the flow.
        val path = "delivery_orders"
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
                // Rethrown after reporting, so collectors still receive the failure and the flow
                // ends.
                throw error
            }
    }

    /**
     * Observes orders waiting for a rider to be assigned.
     */
    fun observeAvailableOrdersForRider(): Flow<List<CloudDeliveryOrder>> {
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
                // Rethrown after reporting, so collectors still receive the failure and the flow
                // ends.
                throw error
            }
    }

    /**
     * Observes orders assigned to the given rider (the signed-in user by default).
     */
    fun observeAssignedOrdersForRider(
        riderUid: String = requireUserId()
    ): Flow<List<CloudDeliveryOrder>> {
        // The default riderUid runs requireUserId when this function is called, so a signed-out
        // call throws here.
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
        val ref = db.collection("delivery_orders").document(orderId)
        try {
            // ESTIMATE returns pending server timestamps as local estimates instead of null. A
            // missing document gives null.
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

}
