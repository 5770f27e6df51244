/*
 * Copies every open-pool order list the flow emits into the supplied MutableState, replacing the
 * old list outright rather than merging with it.
 */
package com.example.ui.auth

import androidx.compose.runtime.MutableState
import com.example.data.cloud.CloudDeliveryOrder
import kotlinx.coroutines.flow.FlowCollector

internal class OpenPoolOrdersCollector(
    private val openPoolCloudOrders: MutableState<List<CloudDeliveryOrder>>
) : FlowCollector<List<CloudDeliveryOrder>> {
    override suspend fun emit(value: List<CloudDeliveryOrder>) {
        openPoolCloudOrders.value = value
    }
}
