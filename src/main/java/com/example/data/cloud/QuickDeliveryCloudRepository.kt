package com.example.data.cloud

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logs a Firestore error together with the current auth state as JSON and returns that JSON.
 */
fun handleFirestoreError(exception: Exception, operationType: OperationType, path: String?): String {
    // If getInstance throws, user stays null and every auth field is skipped, because org.json
    // drops a key put with null.
    val auth = runCatching { FirebaseAuth.getInstance() }.getOrNull()
    val user = auth?.currentUser
    val errInfo = JSONObject().apply {
        put("error", exception.message ?: exception.toString())
        put("operationType", operationType.value)
        put("path", path)
        put("authInfo", JSONObject().apply {
            put("userId", user?.uid)
            put("email", user?.email)
            put("emailVerified", user?.isEmailVerified)
            put("tenantId", user?.tenantId)
            // With no signed-in user the provider list is written as an empty array rather than
            // being omitted.
            put("providerInfo", JSONArray(user?.providerData?.map {
                JSONObject().apply {
                    put("providerId", it.providerId)
                    put("email", it.email)
                }
            } ?: emptyList<JSONObject>()))
        })
    }
    val json = errInfo.toString()
    Log.e("FirestoreError", "Firestore Error: $json")
    return json
}
