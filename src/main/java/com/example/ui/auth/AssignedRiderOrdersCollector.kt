/*
 * Writes each list the flow emits straight into the given Compose MutableState, replacing the
 * previous list, so readers of that state see the latest emission.
 */
package com.example.ui.auth

import androidx.compose.runtime.MutableState
import com.example.data.cloud.CloudDeliveryOrder
import kotlinx.coroutines.flow.FlowCollector

internal class AssignedRiderOrdersCollector(
    private val assignedRiderCloudOrders: MutableState<List<CloudDeliveryOrder>>
) : FlowCollector<List<CloudDeliveryOrder>> {
    override suspend fun emit(value: List<CloudDeliveryOrder>) {
        assignedRiderCloudOrders.value = value
    }
}
