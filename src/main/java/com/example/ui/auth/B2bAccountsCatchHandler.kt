package com.example.ui.auth

import com.example.data.cloud.CloudB2bDukaanAccount
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits nothing on failure, so previously merged accounts stay as they are.
 */
internal class B2bAccountsCatchHandler {
    // Swallows upstream errors so the flow just completes.
    suspend operator fun invoke(
        collector: FlowCollector<List<CloudB2bDukaanAccount>>,
        e: Throwable
    ) {}
}
