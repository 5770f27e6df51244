/*
 * Feeds cloud feature flags into QuickDeliveryOperationsManager, merging only when their timestamp
 * is strictly newer than the held copy.
 */
package com.example.ui.auth

import android.content.Context
import com.example.data.cloud.AdminRemoteFeatureFlags
import com.example.data.cloud.QuickDeliveryOperationsManager
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class RemoteFlagsMerger(
    private val context: Context
) : FlowCollector<AdminRemoteFeatureFlags?> {
    override suspend fun emit(value: AdminRemoteFeatureFlags?) {
        // A null emission is ignored, leaving current flags untouched.
        if (value != null) {
            // Only merge cloud flags that are newer than the local copy.
            if (value.updatedAtEpochMs > QuickDeliveryOperationsManager.remoteFeatureFlags.value.updatedAtEpochMs) {
                // Wraps the flags under the remoteFeatureFlags key to reuse the general payload
                // merge.
                QuickDeliveryOperationsManager.mergeFromServerPayload(context, JSONObject().apply { put("remoteFeatureFlags", value.toJson()) })
            }
        }
    }
}
