package com.example.data.cloud

import kotlinx.coroutines.flow.FlowCollector

class ObserveRemoteConfigFlagsErrorHandler(
    private val path: String
) {
    // Logs Firestore failures, then rethrows the original error.
    suspend operator fun invoke(collector: FlowCollector<AdminRemoteFeatureFlags?>, e: Throwable) {
        // Only Exception instances are logged, while Errors skip logging but are still rethrown.
        if (e is Exception) handleFirestoreError(e, OperationType.GET, path)
        throw e
    }
}
