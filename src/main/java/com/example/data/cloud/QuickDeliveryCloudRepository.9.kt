package com.example.data.cloud

import com.example.security.QuickDeliverySecurityGuard
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class QuickDeliveryCloudRepository(
    private val db: FirebaseFirestore
) {

    // Writes the signed-in user's profile: updates the existing document, or creates it with the full payload.
    suspend fun upsertUserProfile(
        name: String,
        phone: String,
        email: String,
        role: String
    ): Result<Unit> = runCatching {
        val uid = requireUserId()
        val cleanRole = when (role.trim().uppercase(Locale.ROOT)) {
            "RIDER" -> "RIDER"
            "ADMIN" -> "ADMIN"
            else -> "CUSTOMER"
        }
        val cleanName = QuickDeliverySecurityGuard.sanitizeText(name, 80).ifBlank { "Quick User" }
        val cleanPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(phone).padStart(10, '9')
        val cleanEmail = QuickDeliverySecurityGuard.sanitizeEmail(email)
        val docRef = db.collection("user_profiles").document(uid)
        try {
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
                docRef.update(updates).await()
            } else {
                docRef.set(payload).await()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, docRef.path)
            throw e
        }
    }
}
