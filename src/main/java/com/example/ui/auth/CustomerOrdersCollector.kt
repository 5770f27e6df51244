/*
 * Stores each emitted list of customer cloud orders in the given Compose MutableState, overwriting
 * the previous value so readers see the newest list.
 */
package com.example.ui.auth

import androidx.compose.runtime.MutableState
import com.example.data.cloud.CloudDeliveryOrder
import kotlinx.coroutines.flow.FlowCollector

internal class CustomerOrdersCollector(
    private val customerCloudOrders: MutableState<List<CloudDeliveryOrder>>
) : FlowCollector<List<CloudDeliveryOrder>> {
    override suspend fun emit(value: List<CloudDeliveryOrder>) {
        customerCloudOrders.value = value
    }
}
