/*
 * Checks the typed pickup OTP against the order and reports the Result through the shared error
 * flag and banner states.
 */
package com.example.rider.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CustomerOrder
import com.example.data.repository.SharedOrderRepository

// Verifies the pickup OTP; on success the parcel is in transit.
internal class PickupOtpAction(
    private val sharedRepository: SharedOrderRepository,
    private val order: CustomerOrder,
    private val isActionError: MutableState<Boolean>,
    private val actionBanner: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(enteredPickupOtp: String) {
        // Only the order id and the entered text are sent; no rider identity goes with this check.
        val res = sharedRepository.verifyPickupOtpByRider(order.orderId, enteredPickupOtp)
        res.onSuccess {
            isActionError.value = false
            actionBanner.value = "Pickup OTP Verified for #${order.orderId}! Parcel is now IN TRANSIT."
        }.onFailure { err ->
            isActionError.value = true
            // A null failure message leaves the banner null.
            actionBanner.value = err.message
        }
    }
}
