/*
 * Accepts the order for the given rider as a plain callback, then reports the Result through two
 * shared screen states: an error flag and a banner text.
 */
package com.example.rider.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CustomerOrder
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository

// Accepts the searching order for this rider.
internal class AcceptOrderAction(
    private val sharedRepository: SharedOrderRepository,
    private val order: CustomerOrder,
    private val activeRider: RiderProfile,
    private val isActionError: MutableState<Boolean>,
    private val actionBanner: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val res = sharedRepository.acceptOrderByRider(order.orderId, activeRider)
        res.onSuccess {
            isActionError.value = false
            actionBanner.value = "🔕 Alarm Stopped! Order #${order.orderId} Accepted! Customer notified."
        }.onFailure { err ->
            isActionError.value = true
            // A failure's message may be null, which leaves the banner null; the error flag is
            // still set first.
            actionBanner.value = err.message
        }
    }
}
