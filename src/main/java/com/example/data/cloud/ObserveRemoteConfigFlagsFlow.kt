/*
 * Adapts a flow of document snapshots into a flow of nullable feature flags. Each collect call
 * wraps the caller's collector in ObserveRemoteConfigFlagsCollector and subscribes to the source.
 */
package com.example.data.cloud

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveRemoteConfigFlagsFlow(
    private val source: Flow<DocumentSnapshot>,
    private val repository: QuickDeliveryCloudRepository
) : Flow<AdminRemoteFeatureFlags?> {
    override suspend fun collect(collector: FlowCollector<AdminRemoteFeatureFlags?>) {
        // A new collector wrapper is created on every collection, so separate collectors share no
        // state.
        source.collect(ObserveRemoteConfigFlagsCollector<AdminRemoteFeatureFlags?>(collector, repository))
    }
}
