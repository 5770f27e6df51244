/*
 * Invoking it stores the order in shared state as pending rejection; nothing else is changed here.
 */
package com.example.ui.rider

import androidx.compose.runtime.MutableState
import com.example.data.model.CustomerOrder

internal class RejectPendingOrderAction(
    private val order: CustomerOrder,
    private val orderPendingRejectionState: MutableState<CustomerOrder?>
) : () -> Unit {
    override fun invoke() {
        orderPendingRejectionState.value = order
    }
}
