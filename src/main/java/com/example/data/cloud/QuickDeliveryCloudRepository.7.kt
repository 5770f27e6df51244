package com.example.data.cloud

import com.example.security.QuickDeliverySecurityGuard
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * Owner-scoped Cloud Firestore repository.
 */
class QuickDeliveryCloudRepository(private val db: FirebaseFirestore = FirebaseFirestore.getInstance()) {

    suspend fun publishRemoteConfigFlags(flags: AdminRemoteFeatureFlags, updatedByEmail: String? = null): Result<Unit> = runCatching {
        // The return value is unused; the call only requires a signed-in user.
        requireUserId()
        val docRef = db.collection("remote_config").document("global_flags")
        try {
            val payload = mutableMapOf<String, Any>(
                "flagsJson" to flags.toJson().toString(),
                "b2bPostpaidEnabled" to flags.b2bPostpaidEnabled,
                "razorpayRouteSplitEnabled" to flags.razorpayRouteSplitEnabled,
                "autoKycApiEnabled" to flags.autoKycApiEnabled,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Trimmed, then capped at 120 characters.
            val cleanEmail = updatedByEmail?.trim()?.take(120)
            // Only record the editor's e-mail when one was actually given
            if (!cleanEmail.isNullOrBlank()) {
                payload["updatedByEmail"] = cleanEmail
            }
            docRef.set(payload).await()
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handler so it is not logged as a
            // Firestore write error.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, docRef.path)
            // Rethrown after reporting so runCatching returns a failed Result instead of success.
            throw e
        }
    }

    fun observeRemoteConfigFlags(): Flow<AdminRemoteFeatureFlags> {
        val path = "remote_config/global_flags"
        val coll = db.collection("remote_config")
        val docRef = coll.document("global_flags")
        return docRef.snapshots().map { snapshot ->
            if (!snapshot.exists()) return@map AdminRemoteFeatureFlags()
            try {
                // The JSON blob takes precedence over the individual boolean fields.
                val jsonStr = snapshot.getString("flagsJson")
                if (jsonStr != null) {
                    AdminRemoteFeatureFlags.fromJson(JSONObject(jsonStr))
                } else {
                    // Fallback defaults: postpaid on, route split and auto-KYC off.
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
                // Unparsable data falls back to defaults so the flow keeps emitting.
                AdminRemoteFeatureFlags()
            }
        }.catch { e ->
            handleFirestoreError(e, OperationType.LIST, path)
            // Rethrown after reporting, so the flow ends with the error.
            throw e
        }
    }

    suspend fun createB2bAccountRequest(account: CloudB2bDukaanAccount): Result<String> = runCatching {
        val uid = requireUserId()
        // A blank sanitized id gets a generated one such as "B2B-3FA2C1" (six uppercase hex
        // characters).
        val accId = QuickDeliverySecurityGuard.sanitizeIdentifier(account.accountId, 64).ifBlank { "B2B-${UUID.randomUUID().toString().replace("-", "").take(6).uppercase()}" }
        val cleanShopName = QuickDeliverySecurityGuard.sanitizeText(account.shopName, 100).ifBlank { "Dukaan Partner" }
        val cleanOwnerName = QuickDeliverySecurityGuard.sanitizeText(account.ownerName, 80).ifBlank { "Owner" }
        // Short numbers are left-filled with '9' up to 10 characters, e.g. "12345" becomes
        // "9999912345"; longer ones are unchanged.
        val cleanPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(account.ownerPhone).padStart(10, '9')
        // Only A–Z, 0–9 and hyphens survive; blank becomes "URD", and the 20-character cap applies
        // after that fallback.
        val cleanGstin = account.gstin.trim().uppercase().replace(Regex("[^A-Z0-9\\-]"), "").ifBlank { "URD" }.take(20)
        val cleanPickupAddress = QuickDeliverySecurityGuard.sanitizeText(account.pickupAddress, 300).ifBlank { "Shop Address" }
        val cleanGstInv = QuickDeliverySecurityGuard.sanitizeIdentifier(account.gstInvoiceNumber, 64).ifBlank { "INV-B2B-2026-1001" }

        val docRef = db.collection("b2b_accounts").document(accId)
        try {
            // Owner, status, credit and counter fields are overwritten here, whatever the caller
            // passed in.
            val sanitizedAcc = account.copy(
                accountId = accId,
                ownerUid = uid, // Enforce active session match
                shopName = cleanShopName,
                ownerName = cleanOwnerName,
                ownerPhone = cleanPhone,
                gstin = cleanGstin,
                pickupAddress = cleanPickupAddress,
                status = "PENDING_ADMIN_APPROVAL", // Default status secured to PENDING
                creditLimit = 0,
                currentOutstandingCredit = 0L,
                localSequenceCounter = 0,
                gstInvoiceNumber = cleanGstInv
            )
            docRef.set(sanitizedAcc.toCreateMap(false)).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            throw e
        }
        // Returns the id actually written, which can differ from account.accountId.
        accId
    }

    /**
     * The default owner id is resolved when this is called, not when the flow is collected.
     */
    fun observeMyB2bAccounts(ownerUid: String = requireUserId()): Flow<List<CloudB2bDukaanAccount>> {
        val path = "b2b_accounts"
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
     * No owner filter, so every account is returned.
     */
    fun observeAllB2bAccountsForAdmin(): Flow<List<CloudB2bDukaanAccount>> {
        val path = "b2b_accounts"
        return db.collection(path).snapshots().map { snapshot ->
            snapshot.documents.mapNotNull { doc -> doc.toObject(CloudB2bDukaanAccount::class.java)?.copy(accountId = doc.id) }
        }.catch { e ->
            handleFirestoreError(e, OperationType.LIST, path)
            throw e
        }
    }

}
