/*
 * Sends the given text as a message from this rider on the order, then reports the Result through
 * the shared error flag and banner states.
 */
package com.example.rider.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CustomerOrder
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository

// Sends a quick message from this rider to the customer.
internal class QuickMessageAction(
    private val sharedRepository: SharedOrderRepository,
    private val order: CustomerOrder,
    private val activeRider: RiderProfile,
    private val isActionError: MutableState<Boolean>,
    private val actionBanner: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(quickMsg: String) {
        val res = sharedRepository.sendRiderQuickMessage(order.orderId, activeRider, quickMsg)
        res.onSuccess {
            isActionError.value = false
            // The banner echoes the sent text and the customer name from the order passed to this
            // action, so the rider sees what went out.
            actionBanner.value = "💬 Sent to Customer (${order.customerName}): \"$quickMsg\""
        }.onFailure { err ->
            isActionError.value = true
            actionBanner.value = err.message
        }
    }
}
