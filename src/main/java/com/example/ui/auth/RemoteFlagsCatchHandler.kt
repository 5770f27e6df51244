package com.example.ui.auth

import com.example.data.cloud.AdminRemoteFeatureFlags
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits nothing on failure, so downstream state keeps its previous value.
 */
internal class RemoteFlagsCatchHandler {
    // Swallows upstream errors so the flow just completes.
    suspend operator fun invoke(
        collector: FlowCollector<AdminRemoteFeatureFlags?>,
        e: Throwable
    ) {}
}
