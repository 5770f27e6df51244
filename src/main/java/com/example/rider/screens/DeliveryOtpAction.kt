/*
 * Checks the typed drop OTP and reports the Result through the shared error flag and banner
 * states.
 */
package com.example.rider.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CustomerOrder
import com.example.data.repository.SharedOrderRepository

// Verifies the drop OTP; on success the rider earning is reported as credited.
internal class DeliveryOtpAction(
    private val sharedRepository: SharedOrderRepository,
    private val order: CustomerOrder,
    private val isActionError: MutableState<Boolean>,
    private val actionBanner: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(enteredDropOtp: String) {
        // The rider id comes from the order's own assigned rider, not from a separately supplied
        // profile.
        val res = sharedRepository.verifyDeliveryOtpByRider(order.orderId, enteredDropOtp, order.assignedRiderId)
        res.onSuccess {
            isActionError.value = false
            // The amount shown is the order's riderEarning as held by this action; nothing is
            // computed here.
            actionBanner.value = "Delivery OTP Verified! 80% Rider Earning (${order.riderEarning}) credited to your wallet!"
        }.onFailure { err ->
            isActionError.value = true
            actionBanner.value = err.message
        }
    }
}
