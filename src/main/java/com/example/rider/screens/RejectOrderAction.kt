/*
 * Rejects the order for the given rider as a plain callback, reporting the Result through the
 * shared error flag and banner.
 */
package com.example.rider.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CustomerOrder
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository

// Rejects the searching order on behalf of this rider.
internal class RejectOrderAction(
    private val sharedRepository: SharedOrderRepository,
    private val order: CustomerOrder,
    private val activeRider: RiderProfile,
    private val isActionError: MutableState<Boolean>,
    private val actionBanner: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The rejection reason is a fixed text, so the rider cannot supply one through this
        // callback.
        val res = sharedRepository.rejectOrderByRider(order.orderId, activeRider, "Rejected by Rider Partner")
        res.onSuccess {
            isActionError.value = false
            actionBanner.value = "🔕 Alarm & Vibration Stopped! Order #${order.orderId} Rejected."
        }.onFailure { err ->
            isActionError.value = true
            // The failure's message goes straight to the banner and may be null.
            actionBanner.value = err.message
        }
    }
}
