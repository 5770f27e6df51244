package com.example.ui.auth

import com.example.data.cloud.CloudDeliveryOrder
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits nothing on failure, so assigned orders keep their last value.
 */
internal class AssignedRiderOrdersCatchHandler {
    // Swallows upstream errors so the flow just completes.
    suspend operator fun invoke(
        collector: FlowCollector<List<CloudDeliveryOrder>>,
        e: Throwable
    ) {}
}
