package com.example.data.cloud

import kotlinx.coroutines.flow.FlowCollector

// Reports the failure for the listed path, then rethrows it.
internal class B2bAccountsErrorHandler(private val path: String) {
    suspend operator fun invoke(collector: FlowCollector<List<CloudB2bDukaanAccount>>, error: Throwable) {
        // Throwables that are not Exceptions skip reporting, but every error is still rethrown.
        if (error is Exception) {
            handleFirestoreError(error, OperationType.LIST, path)
        }
        throw error
    }
}
