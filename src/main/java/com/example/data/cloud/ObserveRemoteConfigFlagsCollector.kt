/*
 * Turns each Firestore document snapshot into admin feature flags and passes them to the
 * downstream collector. A missing document or flags JSON that cannot be parsed becomes a null
 * emission rather than an error.
 */
package com.example.data.cloud

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class ObserveRemoteConfigFlagsCollector<T>(
    private val downstream: FlowCollector<AdminRemoteFeatureFlags?>,
    private val repository: QuickDeliveryCloudRepository
) : FlowCollector<DocumentSnapshot> {
    // Emits null when the document is missing or its flags JSON cannot be parsed.
    override suspend fun emit(value: DocumentSnapshot) {
        val doc = value.toObject(CloudRemoteConfigDoc::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        val flags = doc?.let {
            runCatching {
                // runCatching covers both the JSONObject parse of flagsJson and fromJson, so a
                // malformed string yields null.
                AdminRemoteFeatureFlags.fromJson(JSONObject(it.flagsJson))
            }.getOrNull()
        }
        downstream.emit(flags)
    }
}
